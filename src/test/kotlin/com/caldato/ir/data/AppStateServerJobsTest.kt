/*
 * Covers AppState jobs that go through the stub server: playlist editing, browse calls, storage
 * figures, data-usage metering, play sync, and push handling. Calls that return a result, such as
 * createPlaylist and savePlaylistName, are asserted right away. Calls that take an error callback
 * are followed by an await on the matching StateFlow. Names made by the tests start with "tA " so
 * they can be found among the server's own data. Changes to shared server songs are reset in
 * finally blocks.
 */
package com.caldato.ir.data

import com.caldato.ir.Stub
import com.caldato.ir.await
import com.caldato.ir.data.AppStateJobSupport.app
import com.caldato.ir.data.AppStateJobSupport.loaded
import com.caldato.ir.data.AppStateJobSupport.onMain
import com.caldato.ir.data.AppStateJobSupport.poll
import com.caldato.ir.data.AppStateJobSupport.song
import com.caldato.ir.proto.LibraryOverview
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.proto.encode
import com.caldato.ir.stubs.server.Library
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class AppStateServerJobsTest {

    @Test fun playlistsCreateRenameAddReorderRemoveDelete(): Unit = app().use { app ->
        val s = app.state
        // Three remote ids are enough to show both the reordering and a removal from the middle.
        val ids = app.loaded().mapNotNull { it.remoteId }.take(3)
        // The "tA " prefix picks out the playlist this test made among the server's other
        // playlists.
        fun mine() = s.playlists.value.firstOrNull { it.name.startsWith("tA ") }
        val errors = mutableListOf<String>()
        onMain { assertNull(s.createPlaylist("tA mix", ids.take(1))) }
        val id = mine()!!.id
        onMain {
            assertNull(s.savePlaylistName(id, "tA renamed"))
            assertNull(s.addToPlaylist(id, ids.drop(1)))
        }
        // These asserts follow savePlaylistName and addToPlaylist with no await, so the state must
        // be updated before those calls return.
        assertEquals("tA renamed", mine()!!.name)
        assertEquals(ids, mine()!!.audioIds)
        onMain { s.reorderPlaylist(id, ids.reversed()) { errors += it } }
        s.playlists.await { mine()?.audioIds == ids.reversed() }
        // Removing ids[1] from the reversed list [2, 1, 0] leaves [2, 0].
        onMain { s.removeFromPlaylist(id, listOf(ids[1])) { errors += it } }
        s.playlists.await { mine()?.audioIds == listOf(ids[2], ids[0]) }
        // A change made elsewhere shows after a refresh.
        Stub.server.library.updatePlaylist(id, "tA elsewhere", null)
        onMain { s.refreshPlaylists() }
        assertEquals("tA elsewhere", mine()!!.name)
        onMain { s.deletePlaylist(id) { errors += it } }
        s.playlists.await { mine() == null }
        assertTrue(Stub.server.library.playlists(0).none { it.id == id })
        // The collected errors are passed as the message, so a failure shows what the callbacks
        // reported.
        assertTrue(errors.isEmpty(), errors.toString())
    }

    @Test fun browseCallsAndTracksFor(): Unit = app().use { app ->
        val s = app.state
        val lib = Stub.server.library
        app.loaded()
        // The API is called directly here, off the main thread.
        runBlocking {
            val api = s.api
            assertEquals(lib.size.toLong(), api.overview().trackCount)
            val band = api.artists().artists.first { it.name == "Stub Band" }
            assertEquals("Stub Band", api.artist(band.id).artist?.name)
            assertEquals(2, api.artistTracks(band.id).size)
            val album = api.albums().albums.first { it.title == "First Light" }
            val profile = api.album(album.id)
            // The album "First Light" is expected to lack its track number 2.
            assertEquals(listOf(2), profile.missingTrackNumbers)
            assertTrue(api.smartPlaylists().playlists.any { it.id == "recently-added" })
            assertEquals(lib.size, api.smartPlaylist("recently-added").size)
            val dup = api.duplicates().groups.single()
            // Exactly one duplicate group is expected, holding the two Echo files.
            assertEquals(setOf("Echo.m4a", "Echo (live).wav"), dup.files.map { it.fileName }.toSet())
            // Browse rows are the library's own tracks.
            val tracks = s.tracksFor(profile.tracks)
            assertEquals(profile.tracks.map { "r:${it.id}" }, tracks.map { it.key })
            // Identity (===) is checked, not equality. tracksFor must hand back the very objects
            // held in the library list.
            assertTrue(tracks.all { t -> s.tracks.value.any { it === t } })
        }
    }

    @Test fun storageFiguresGroupingAndRemoval(): Unit = app().use { app ->
        val s = app.state
        val t = app.song("01 Morning Light.mp3")
        val id = t.remoteId!!
        onMain { s.download(t) }
        s.downloaded.await { id in it }
        // Fetching the artwork caches it on disk, so the artwork figure below becomes non-zero.
        onMain { s.artwork(t) }
        onMain { s.refreshStorage() }
        val info = s.storage.await { it.downloads > 0 && it.artwork > 0 }
        // The downloads figure equals the song's file size, because this is the only song
        // downloaded.
        assertEquals(t.fileSize, info.downloads)
        // libraryKnown = true lets items be checked against the remote list; the one song is in
        // it, so inLibrary is true.
        val items = storageItems(s.downloaded.value.values, s.remote.value, libraryKnown = true)
        assertEquals(listOf("MP3"), groupStorage(items, StorageGrouping.Format).map { it.key })
        assertEquals(listOf("Stub Band"), groupStorage(items, StorageGrouping.Artist).map { it.key })
        assertTrue(items.single().inLibrary)
        onMain { s.clearArtworkCache() }
        s.storage.await { it.artwork == 0L }
        onMain { s.deleteDownloads(listOf(id)) }
        // The check runs with no await, so deleteDownloads must update the downloaded map before
        // it returns. The storage figure is then awaited.
        assertTrue(s.downloaded.value.isEmpty())
        s.storage.await { it.downloads == 0L }
    }

    @Test fun dataUsageMeteredPerKindAndReset(): Unit = app().use { app ->
        val s = app.state
        val u = s.usage
        app.loaded()
        // Signing in and loading the library already meters Library and Other traffic.
        assertTrue(u.records.value.any { it.kind == UsageKind.Library && it.bytes > 0 })
        assertTrue(u.records.value.any { it.kind == UsageKind.Other && it.bytes > 0 })
        // Bytes are grouped by kind and only the Browse group is read. A missing group counts as
        // 0.
        fun browse() = groupUsage(u.records.value, UsageGrouping.Kind).firstOrNull { it.key == "Browse" }?.bytes ?: 0L
        val before = browse()
        val overview = runBlocking { s.api.overview() }
        // An empty request and the answer, each in a 5-byte frame, plus the call overhead.
        assertEquals(before + 410 + LibraryOverview.serializer().encode(overview).size, browse())
        s.usage.reset()
        assertTrue(u.records.value.isEmpty())
    }

    @Test fun playsReachTheServer(): Unit = app().use { app ->
        val s = app.state
        val list = listOf(app.song("01 Morning Light.mp3"), app.song("03 Evening Glow.flac"))
        val id = list[0].remoteId!!
        // The play count before playback is summed so the later poll looks for an increase, not an
        // absolute value.
        val before = Stub.server.library.playStats(listOf(id)).stats.sumOf { it.playCount }
        onMain { s.play(list, 0) }
        // The song ends, its play is recorded and synced at once.
        poll { Stub.server.library.playStats(listOf(id)).stats.sumOf { it.playCount } > before }
        // One stats row is expected for the song, with some listening time recorded.
        assertTrue(Stub.server.library.playStats(listOf(id)).stats.single().listenedMs > 0)
    }

    @Test fun pushTokenRegisteredAndLibraryAddedRefreshes(): Unit = app().use { app ->
        val s = app.state
        @Suppress("UNCHECKED_CAST")
        val tokens = Library::class.java.getDeclaredField("pushTokens").apply { isAccessible = true }
            .get(Stub.server.library) as Map<String, String>
        for (token in listOf("tA-push-1", "tA-push-2")) {
            PushEvents.onToken(token)
            // The map is read while holding the library's monitor.
            poll { synchronized(Stub.server.library) { token in tokens } }
            // push_token_sent pairs the hash of the session token with the hash of the push token.
            // A new push token changes the marker, so the second token is sent again.
            poll { s.prefs.get("push_token_sent") == "${s.prefs.get("session_token").hashCode()}:${token.hashCode()}" }
            assertEquals(token, s.prefs.get("push_token"))
        }

        val t = app.song("Echo.m4a")
        Stub.server.library.update(UpdateTrackMetadataRequest(t.remoteId!!, title = "tA pushed"))
        try {
            // A library_added push must trigger a remote refresh, which brings in the title
            // changed on the server.
            PushEvents.onPush(mapOf("type" to "library_added"))
            s.tracks.await { l -> l.any { it.title == "tA pushed" } }
        } finally {
            Stub.server.library.update(UpdateTrackMetadataRequest(t.remoteId!!, reset = true))
        }
    }
}
