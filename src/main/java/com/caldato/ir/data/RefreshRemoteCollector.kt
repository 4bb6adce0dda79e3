package com.caldato.ir.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that refreshes the remote data of [AppState] on every emitted signal.
 */
class RefreshRemoteCollector(private val appState: AppState) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored, so every emission triggers one refresh, duplicates included.
     */
    override suspend fun emit(unit: Unit) {
        appState.refreshRemote()
    }
}
