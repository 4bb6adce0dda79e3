package com.caldato.ir.data

/** Exposes `AppState::resolve` as a `suspend (Track) -> String` for the player. */
class ResolveTrack(private val appState: AppState) : suspend (Track) -> String {
    /**
     * Suspends until the track resolves; any exception reaches the player.
     */
    override suspend fun invoke(track: Track): String = appState.resolve(track)
}
