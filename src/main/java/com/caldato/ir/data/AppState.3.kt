package com.caldato.ir.data

import com.caldato.ir.BuildConfig
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.Playlist
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

// Keeps the session, the remote library, playlists and track editing state.
class AppState(
    internal val scope: CoroutineScope,
    internal val prefs: Prefs,
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

    /**
     * The cached user is restored at startup, so the UI shows the signed-in state before any
     * network call.
     */
    private val _user = MutableStateFlow(prefs.get("session_user")?.let { json.decodeFromString<User?>(it) })
    val api = CaldatoApi(
        baseUrl = BuildConfig.API_BASE_URL,
        token = { prefs.token },
        onTokenInvalid = { mainHandler.post { logout() } },
    )

    private val _remote = MutableStateFlow<List<AudioFile>>(emptyList())
    val remoteLoading = MutableStateFlow(false)
    val editing = MutableStateFlow<Long?>(null)
    internal val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlistSheet = MutableStateFlow<PlaylistSheet?>(null)

    /** Sign out on the server (ignoring failures) and clear the local session, library and playlists. */
    fun logout() {
        scope.launch {
            // Server sign-out failures are ignored so the local session is always cleared, even
            // when offline.
            runCatching { api.logout() }
            saveSession(null, null)
            _remote.value = emptyList()
            _playlists.value = emptyList()
            prefs.set("playlists", null)
            prefs.set("remote_library", null)
        }
    }

    // ---- Remote account + library ------------------------------------------------------
    // Re-fetch the signed-in user. Only an unauthenticated error clears the session.
    private suspend fun refreshUser() {
        try {
            val me = api.getMe()
            prefs.set("session_user", json.encodeToString(me))
            _user.value = me
        } catch (e: GrpcException) {
            if (e.isUnauthenticated) saveSession(null, null)
        } catch (_: Throwable) { /* keep the cached user */
        }
    }

    fun refreshRemote() {
        // The loading flag stops a second fetch from starting while one is in flight; it is set
        // inside the coroutine, so two calls in the same instant can both pass.
        if (!isLoggedIn() || remoteLoading.value) return
        scope.launch {
            remoteLoading.value = true
            try {
                val all = api.listAllMyAudioFiles()
                _remote.value = all
                remoteError.value = null
                refreshPlaylists()
                // Playlists and history are refreshed only after the library load succeeds, so
                // they are skipped when listing fails.
                playHistory.syncNow()
                // The cache is written last, so a failure in the steps above leaves the previous
                // cached library in place.
                prefs.set("remote_library", json.encodeToString(all))
            } catch (e: GrpcException) {
                if (e.isUnauthenticated) saveSession(null, null)
                remoteError.value = friendly(e)
            } catch (e: Throwable) {
                remoteError.value = friendly(e)
            } finally {
                remoteLoading.value = false
            }
        }
    }

    fun audio(id: Long): AudioFile? = audioFor(id)

    /** Mark [track] as being edited, or clear the editor when it isn't in the remote library. */
    fun editTrack(track: Track) {
        val rid = track.remoteId
        editing.value = if (rid != null && audioFor(rid) != null) rid else null
    }

    /** Push edited metadata to the server and patch the local copy; returns an error message, or null on success. */
    suspend fun updateTrackMetadata(req: UpdateTrackMetadataRequest): String? =
        try {
            val updated = api.updateTrackMetadata(req)
            // Only the entry with the same id is replaced; if the track is no longer in the list,
            // the local copy is left unchanged.
            _remote.update { it.map { f -> if (f.id == updated.id) updated else f } }
            prefs.set("remote_library", json.encodeToString(_remote.value))
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: GrpcException) {
            if (e.isUnauthenticated) saveSession(null, null)
            friendly(e)
        } catch (e: Throwable) {
            friendly(e)
        }

    /** Fetch all playlists for the signed-in user into state. */
    fun refreshPlaylists() {
        if (!isLoggedIn()) return
        scope.launch {
            attempt {
                val pls = api.listPlaylists()
                _playlists.value = pls
                prefs.set("playlists", json.encodeToString(pls))
            }
        }
    }

    fun addToPlaylist(tracks: List<Track>) {
        val ids = tracks.mapNotNull { it.remoteId }.filter { audioFor(it) != null }
        // No sheet is opened when none of the tracks is in the remote library.
        if (ids.isEmpty()) return
        // A single track shows its own title; a larger selection shows a count of the ids that
        // passed the filter, e.g. "3 songs".
        val title = tracks.singleOrNull()?.title ?: "${ids.size} songs"
        playlistSheet.value = PlaylistSheet.AddTo(ids, title)
    }

    /** Open the Name dialog in create (null) mode with the given selection. */
    fun newPlaylist(audioIds: List<Long>) {
        playlistSheet.value = PlaylistSheet.Name(null, audioIds)
    }

    companion object {
        fun friendly(e: Throwable): String = when {
            // gRPC status 14 is UNAVAILABLE, so this is treated as a connectivity problem rather
            // than a server fault.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            // gRPC status 16 is UNAUTHENTICATED; callers have already cleared the session by the
            // time this message is shown.
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }

}
