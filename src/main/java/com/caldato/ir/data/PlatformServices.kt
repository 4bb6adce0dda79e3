package com.caldato.ir.data

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Per-platform bindings the shared client cannot reach on its own: persistence, the local-library
 * scanner, the play queue store and network classification.
 */
interface PlatformServices {
    val kind: PlatformKind
    /** Base URL of the Caldato API on this platform. */
    val apiBaseUrl: String
    val prefs: Prefs
    /** Source of local audio; null where there is no local library. */
    val local: LocalMusicSource?
    val offline: OfflineStore
    /** Store for plays that have not been reported yet. */
    val plays: PlayQueueStore
    /**
     * Platforms that cannot classify the network keep the Unknown default.
     */
    fun network(): NetworkKind = NetworkKind.Unknown
    val io: CoroutineDispatcher
    /**
     * Wall-clock time in seconds, supplied per platform.
     */
    fun nowSeconds(): Long
}
