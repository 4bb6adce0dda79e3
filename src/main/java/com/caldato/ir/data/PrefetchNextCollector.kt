package com.caldato.ir.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Starts a background download of the emitted next track when the user is logged in
 * and the track is neither downloaded nor already being fetched.
 */
class PrefetchNextCollector(private val appState: AppState) : FlowCollector<Track?> {
    override suspend fun emit(next: Track?) {
        // A null next track or one without a remote id is never prefetched.
        val remoteId = next?.remoteId ?: return
        if (!appState.isLoggedIn() || appState._downloaded.value.containsKey(remoteId) ||
            appState.inFlight.containsKey(remoteId)
        ) {
            return
        }
        appState.scope.launch {
            // Runs in the app scope, so it outlives this collector; failures are swallowed.
            runCatching { appState.ensureDownloaded(remoteId) } // best-effort, silent
        }
    }
}
