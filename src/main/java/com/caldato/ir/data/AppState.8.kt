package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppState(
    val services: PlatformServices,
    private val prefs: Prefs,
    private val player: PlayerController,
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later storage or
     * cache job.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val fromQueue = mutableSetOf<Long>()

    // Shared / loaded library.
    private val _remoteTracks = MutableStateFlow<List<Track>>(emptyList())

    val tracks: StateFlow<List<Track>> =
        _remoteTracks.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Downloads.
    private val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())
    private val _activeDownloads = MutableStateFlow<Map<Long, DownloadProgress>>(emptyMap())
    private val inFlight = mutableMapOf<Long, Deferred<DownloadedAudio>>()

    // Storage usage breakdown, recomputed by refreshStorage().
    private val _storage = MutableStateFlow(StorageInfo.Zero)

    val downloads: StateFlow<Map<Long, DownloadProgress>> =
        _activeDownloads.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    // Decoded cover images, keyed by artwork key.
    private val artCache = mutableMapOf<String, ImageBitmap>()

    companion object {
        // gRPC status 14 is UNAVAILABLE, 16 is UNAUTHENTICATED.
        fun friendly(e: Throwable): String = when {
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            // Other gRPC codes show the server's own message when it has one.
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }

    fun refreshStorage() {
        scope.launch {
            val offline = services.offline
            val downloads = offline.list().sumOf { it.fileSize }
            // App data is estimated from the character length of each stored preference value,
            // with a missing key counting as 0.
            val appData = listOf(
                "remote_library", "playlists", "session_user",
                "data_usage", "pending_plays", "downloads",
            ).sumOf { (prefs.get(it)?.length ?: 0).toLong() }
            // Artwork and partial sizes fall back to 0 on failure, while free space becomes null,
            // so an unknown free size stays distinct from zero.
            val artwork = runCatching { offline.artworkBytes() }.getOrDefault(0L)
            val partial = runCatching { offline.partialBytes() }.getOrDefault(0L)
            val free = runCatching { offline.freeBytes() }.getOrNull()
            _storage.value = StorageInfo(
                downloads,
                artwork,
                partial,
                appData,
                free,
            )
        }
    }

    fun clearArtworkCache() {
        scope.launch {
            services.offline.clearArtwork()
            artCache.clear()
            // This starts a new launch, so the storage totals are recomputed after the artwork is
            // cleared.
            refreshStorage()
        }
    }

    fun clearPartialDownloads() {
        scope.launch {
            // Keep the partial files of downloads that are still in flight.
            val ids = inFlight.keys.toSet()
            services.offline.clearPartial(ids)
            refreshStorage()
        }
    }

    // ---- Playback -------------------------------------------------------

    internal suspend fun resolve(track: Track): String {
        // A local file always wins.
        track.localUri?.let { return it }
        val remoteId = track.remoteId ?: error("Track has no source")
        // Cache-first: if this track is downloaded, play it from local storage.
        val cached = services.offline.playableUri(remoteId)
        // A file URI alone is not enough; the id must also be in the downloaded map, so a leftover
        // file with no record is fetched again.
        if (cached != null && remoteId in _downloaded.value) return cached
        // Not downloaded yet: fetch it now, without treating it as a queue download.
        fromQueue.remove(remoteId)
        ensureDownloaded(track)
        // The download should have produced a playable file; if the URI is still null, resolution
        // fails with an error.
        return services.offline.playableUri(remoteId) ?: error("Downloaded file is missing")
    }

    fun play(tracks: List<Track>, index: Int) {
        player.playQueue(tracks, index)
    }

}
