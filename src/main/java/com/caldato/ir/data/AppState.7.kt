package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    private val scope: CoroutineScope = MainScope()
    val api = CaldatoApi(services.serverUrl, services.tokens)
    private val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())
    private val _downloads = MutableStateFlow<Map<Long, DownloadProgress>>(emptyMap())

    /** Downloads in progress, by song id. */
    private val inFlight = mutableMapOf<Long, Deferred<DownloadedAudio>>()
    val usedBytes = MutableStateFlow(0L)
    private val _queued = MutableStateFlow<List<Long>>(emptyList())

    companion object {
        /** Turns an exception from the gRPC layer into a message a person can act on. */
        fun friendly(e: Throwable): String = when {
            // Code 14 is gRPC UNAVAILABLE and 16 is UNAUTHENTICATED.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }

    /** Fetches the audio for a song, downloading it if needed; concurrent callers share one download. */
    private suspend fun ensureDownloaded(id: Long): DownloadedAudio {
        _downloaded.value[id]?.let { return it }
        // A song fetched directly leaves the queue so it isn't fetched a second time from there.
        if (id in _queued.value) setQueue(_queued.value - id)
        if (!isLoggedIn()) error("Sign in to download this song")

        // getOrPut shares one Deferred per id, so a second caller awaits the same download instead
        // of starting another. The map is only touched from the main-thread scope, which keeps
        // this check-then-insert from racing.
        val job = inFlight.getOrPut(id) {
            scope.async {
                val audio = audioFor(id) ?: error("Song not found in your library")
                // Clears any earlier error for this song before the new attempt reports progress.
                downloadErrors.update { it - id }
                _downloads.update { it + (id to DownloadProgress(0, audio.fileSize)) }
                val track = audio.toTrack()
                val main = audio.mainArtist(track.artist)
                // Downloaded bytes are counted in chunks of 1 MiB, not per callback.
                var uncounted = 0L
                fun flushUsage() {
                    usage.add(UsageKind.Songs, uncounted, id, main, track.title)
                    uncounted = 0
                }
                try {
                    val downloaded = services.offline.download(api, audio, { n ->
                        uncounted += n
                        if (uncounted >= 1024 * 1024) flushUsage()
                    }, { done, total -> _downloads.update { it + (id to DownloadProgress(done, total)) } })
                    _downloaded.update { it + (id to downloaded) }
                    usedBytes.value = services.offline.usedBytes()
                    downloaded
                } catch (e: Throwable) {
                    // Cancellation is not shown to the user as an error, but is rethrown so the
                    // coroutine still ends as cancelled.
                    if (e !is CancellationException) downloadErrors.update { it + (id to friendly(e)) }
                    throw e
                } finally {
                    // Runs on success, failure and cancellation, so bytes below the 1 MiB
                    // threshold are still recorded once.
                    flushUsage()
                    _downloads.update { it - id }
                    // Removing the entry last lets a later call after a failure or cancellation
                    // start a fresh download rather than rethrowing the old result.
                    inFlight.remove(id)
                }
            }
        }
        return job.await()
    }

    fun cancelDownload(track: Track) = cancelDownloads(listOf(track))

    fun deleteDownload(track: Track) {
        val id = track.remoteId ?: return
        deleteDownloads(listOf(id))
    }

    fun deleteDownloads(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        scope.launch {
            val found = withContext(Dispatchers.Default) {
                ids.mapNotNull { id -> _downloaded.value[id]?.let { id to it } }
            }
            // Entries are removed from the map before their files are deleted, so no one is handed
            // a file that is about to disappear.
            _downloaded.update { it - found.map { (id, _) -> id }.toSet() }
            found.forEach { (_, audio) -> services.offline.delete(audio.file) }
            usedBytes.value = services.offline.usedBytes()
        }
    }
}
