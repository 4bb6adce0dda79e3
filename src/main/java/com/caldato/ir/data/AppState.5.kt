package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.proto.AudioFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The app's observable state. */
class AppState(
    private val services: PlatformServices,
) {
    companion object {
        fun friendly(e: Throwable): String = when {
            // gRPC status 14 is UNAVAILABLE and 16 is UNAUTHENTICATED.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs = services.prefs
    private val json = Json { ignoreUnknownKeys = true }

    private lateinit var api: CaldatoApi

    // ---------------- StateFlows ----------------
    private val _remote = MutableStateFlow<List<AudioFile>>(emptyList())
    private val _local = MutableStateFlow<List<Track>>(emptyList())
    private val localScanning = MutableStateFlow(false)
    private val localError = MutableStateFlow<String?>(null)
    private val _downloaded = MutableStateFlow<Map<Long, DownloadedAudio>>(emptyMap())
    private val usedBytes = MutableStateFlow(0L)

    fun deleteFromLibrary(track: Track, onError: (String) -> Unit = {}) {
        scope.launch {
            val m = removeRemote(track)
            if (m != null) onError(m)
        }
    }

    private suspend fun removeRemote(track: Track): String? {
        // Tracks without a remoteId have nothing on the server, so this returns null and onError
        // is never called.
        val id = track.remoteId ?: return null
        return try {
            api.deleteMyAudioFiles(listOf(id))
            _remote.update { it.filterNot { f -> f.id == id } }
            // The trimmed list is written back to prefs so the removed file stays gone from the
            // cached library on the next start.
            prefs.set("remote_library", json.encodeToString(ListSerializer(AudioFile.serializer()), _remote.value))
            // The offline copy is removed only after the server delete succeeds, so a failed call
            // leaves the download in place.
            if (id in _downloaded.value) {
                services.offline.delete(id)
                reloadDownloaded()
            }
            null
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Throwable catch so a cancelled coroutine
            // still stops, rather than being turned into an error message.
            throw e
        } catch (e: GrpcException) {
            // An unauthenticated failure also clears the stored session, and the caller still gets
            // the message from friendly().
            if (e.isUnauthenticated()) saveSession(null, null)
            friendly(e)
        } catch (e: Throwable) {
            friendly(e)
        }
    }

    fun rescanLocal() {
        val src = services.local ?: return
        // A scan already running makes this call a no-op; a second scan would race on _local and
        // localScanning.
        if (localScanning.value) return
        scope.launch {
            localScanning.value = true
            try {
                _local.value = src.scan()
                localError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                localError.value = e.message ?: "Could not scan local music"
            } finally {
                // Cleared in finally so a failed or cancelled scan cannot leave localScanning
                // stuck at true.
                localScanning.value = false
            }
        }
    }

    private suspend fun reloadDownloaded() {
        _downloaded.value = services.offline.list().associateBy { it.audioId }
        usedBytes.value = services.offline.usedBytes()
    }

    fun isDownloaded(track: Track): Boolean =
        track.remoteId?.let { it in _downloaded.value } ?: false

    private fun audioFor(id: Long): AudioFile? {
        // The remote list wins; a downloaded entry is used only when the file is no longer listed
        // remotely.
        _remote.value.firstOrNull { it.id == id }?.let { return it }
        val d = _downloaded.value[id] ?: return null
        return AudioFile(
            id = d.audioId, title = d.title, performer = d.performer,
            fileName = d.fileName, mimeType = d.mimeType, duration = d.duration,
            fileSize = d.fileSize,
        )
    }

    /** Downloads one track; returns the result of [downloadAll]. */
    fun download(track: Track): Int = downloadAll(listOf(track))

}
