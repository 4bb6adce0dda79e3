package com.caldato.ir.data

import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.proto.Playlist
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AppState {
    private lateinit var scope: CoroutineScope
    private lateinit var prefs: Prefs
    private lateinit var json: Json

    private lateinit var api: CaldatoApi

    // ── Playlists (server-backed) ────────────────────────────────────────────
    private lateinit var _playlists: MutableStateFlow<List<Playlist>>
    private lateinit var playlistsVersion: MutableStateFlow<Int>
    private lateinit var playlistSheet: MutableStateFlow<PlaylistSheet?>

    fun renamePlaylist(p: Playlist) {
        playlistSheet.value = PlaylistSheet.Name(p, emptyList())
    }
    suspend fun createPlaylist(name: String, audioIds: List<Long>): String? = attempt {
        playlistChanged(api.createPlaylist(name, audioIds))
    }
    suspend fun savePlaylistName(id: Long, name: String): String? = attempt {
        playlistChanged(api.renamePlaylist(id, name))
    }
    suspend fun addToPlaylist(id: Long, audioIds: List<Long>): String? = attempt {
        playlistChanged(api.addToPlaylist(id, audioIds))
    }

    fun removeFromPlaylist(id: Long, audioIds: List<Long>, onError: (String) -> Unit) {
        // Fire-and-forget: errors reach onError only, and success calls nothing.
        scope.launch { attempt { playlistChanged(api.removeFromPlaylist(id, audioIds)) }?.let(onError) }
    }
    fun reorderPlaylist(id: Long, audioIds: List<Long>, onError: (String) -> Unit) {
        scope.launch { attempt { playlistChanged(api.reorderPlaylist(id, audioIds)) }?.let(onError) }
    }
    fun deletePlaylist(id: Long, onError: (String) -> Unit) {
        // The local list is filtered only after the server delete succeeds; a failed delete leaves
        // it unchanged.
        scope.launch { attempt { api.deletePlaylist(id); savePlaylists(_playlists.value.filterNot { it.id == id }); playlistsVersion.update { it + 1 } }?.let(onError) }
    }

    private fun playlistChanged(p: Playlist) {
        // Replaces any playlist with the same id, then sorts newest updatedAt first, so an edited
        // playlist moves to the top.
        val next = (_playlists.value.filterNot { it.id == p.id } + p).sortedByDescending { it.updatedAt }
        savePlaylists(next)
        // Bumped on every change so observers see a new value even when the list compares equal.
        playlistsVersion.update { it + 1 }
    }

    private fun savePlaylists(next: List<Playlist>) {
        _playlists.value = next
        // The persisted copy is written right after the in-memory flow, keeping both in step.
        prefs.set("playlists", json.encodeToString(ListSerializer(Playlist.serializer()), next))
    }

    // Runs the block and returns a user-facing error message, or null on success.
    private suspend fun attempt(block: suspend () -> Unit): String? = try {
        block(); null
    } catch (e: CancellationException) {
        throw e
    } catch (e: GrpcException) {
        // An unauthenticated call clears the stored session before the message is built.
        if (e.isUnauthenticated) saveSession(null, null)
        friendly(e)
    } catch (t: Throwable) {
        friendly(t)
    }

    companion object {
        fun friendly(e: Throwable): String = when {
            // Codes 14 and 16 get fixed messages; any other gRPC code falls back to the exception
            // message.
            e is GrpcException && e.code == 14 -> "Can't reach the server. Check your connection."
            e is GrpcException && e.code == 16 -> "Your session expired. Please sign in again."
            e is GrpcException -> e.message ?: "Server error"
            else -> e.message ?: e.toString()
        }
    }
}
