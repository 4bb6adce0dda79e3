/*
 * Exercises AppState end to end against the shared stub server: sign-in and sign-out, the merged
 * library, downloads, artwork, metadata edits and deletion. Every test opens a TestApp, drives
 * AppState on the main thread through onMain, and waits on its StateFlows with await. Where no
 * flow carries the result, such as the server's own records, poll checks it instead. useServer
 * swaps a second stub server into a running app by reflection, because the API client is fixed
 * once per JVM. Tests that change the shared server put its data back in a finally block, so later
 * tests see the original library.
 */
package com.caldato.ir.data

import com.caldato.ir.Stub
import com.caldato.ir.TestApp
import com.caldato.ir.await
import com.caldato.ir.data.AppStateJobSupport.app
import com.caldato.ir.data.AppStateJobSupport.loaded
import com.caldato.ir.data.AppStateJobSupport.onMain
import com.caldato.ir.data.AppStateJobSupport.poll
import com.caldato.ir.data.AppStateJobSupport.song
import com.caldato.ir.data.AppStateJobSupport.useServer
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.grpc.createTransport
import com.caldato.ir.proto.UpdateTrackMetadataRequest
import com.caldato.ir.stubs.server.Library
import com.caldato.ir.stubs.server.StubServer
import com.caldato.ir.ui.LibraryFilter
import com.caldato.ir.ui.filterTracks
import java.io.File
import java.net.URL
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Shared steps of the job tests (an object, so their names can't clash in the package). */
internal object AppStateJobSupport {
    /** Runs [block] on the app's main thread, where AppState's own coroutines run. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main, block)

    /** Waits for a condition that no StateFlow carries (the server's own records). */
    fun poll(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // The deadline is fixed once up front. The condition is checked before the clock, so its
        // last check comes just before the failure.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    fun app(signIn: Boolean = true) = TestApp(signIn)

    /** The library once the sign-in's own fetches of songs and playlists are done. */
    fun TestApp.loaded(): List<Track> {
        // The three waits run in this order. The remote list must be non-empty, then its fetch
        // must have finished, then the merged tracks must hold as many remote rows as the remote
        // list does. Only then has the merged list caught up with the fetch.
        state.remote.await { it.isNotEmpty() }
        state.remoteLoading.await { !it }
        return state.tracks.await { l -> l.count { it.isRemote } == state.remote.value.size }
    }

    /** The server song from [fileName], once the library is loaded. */
    fun TestApp.song(fileName: String): Track = loaded().first { it.isRemote && it.fileName == fileName }

    /** The API is fixed per JVM by the platform services, so a second server is swapped in here. */
    fun TestApp.useServer(server: StubServer, signIn: Boolean = true) {
        // start() returns the port it bound; the server is created with port 0.
        val url = "http://127.0.0.1:${server.start()}"
        // The private api field is replaced by reflection. The token lambda reads session_token
        // from prefs on each call, so a sign-in on the new server is picked up without another
        // swap.
        AppState::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(state, CaldatoApi(createTransport(url)) { state.prefs.get("session_token") })
        if (signIn) {
            // The login link is "opened" by fetching its bytes, which is what lets the stub server
            // complete the sign-in.
            state.startLogin { URL(it).readBytes() }
            state.user.await { it != null }
        }
    }
}

class AppStateJobsTest {

    @Test fun signInCancelExpiredLinkAndSignOut() {
        app().use { app ->
            val s = app.state
            // The default app signs in at start, so the test waits for that first.
            s.login.await { it == LoginState.Idle }
            s.tracks.await { it.isNotEmpty() }
            // After sign-out the remote songs, the user, the playlists and the logged-in flag are
            // all cleared.
            onMain { s.logout() }
            s.remote.await { it.isEmpty() }
            assertNull(s.user.value)
            assertTrue(s.playlists.value.isEmpty() && !s.isLoggedIn())

            // The link callback does nothing, so the login stays in Waiting until it is cancelled
            // or it expires.
            onMain { s.startLogin { } }
            s.login.await { it is LoginState.Waiting }
            onMain { s.cancelLogin() }
            // The check runs right after cancelLogin with no await, so the cancel must reset the
            // state before it returns.
            assertEquals(LoginState.Idle, s.login.value)
            assertNull(s.user.value)
        }
        // Port 0 lets the OS pick the port. A one-second TTL lets an unopened link expire during
        // the test.
        val short = StubServer(0, File("stubs/music"), loginTtlSeconds = 1)
        app(signIn = false).use { app ->
            app.useServer(short, signIn = false)
            // The link is never opened, so after the TTL the login turns Failed with the message
            // asserted below.
            onMain { app.state.startLogin { } }
            assertEquals(
                LoginState.Failed("The login link expired. Please try again."),
                app.state.login.await { it is LoginState.Failed },
            )
        }
        short.stop()
    }

    @Test fun libraryMergesFiltersRefreshesAndPlays(): Unit = app().use { app ->
        val s = app.state
        // The folder list belongs to the platform services and is shared with other tests. The
        // finally block removes the folder again.
        val folders = (s.services as DesktopServices).folders
        val dir = File("stubs/music").absolutePath
        val n = Stub.server.library.size
        folders.add(dir)
        try {
            onMain { }
            s.localScanning.await { !it }
            app.loaded()
            onMain { s.rescanLocal() }
            // At least five local rows are expected from the sample folder, alongside all n server
            // songs.
            val merged = s.tracks.await { l -> l.count { it.isRemote } == n && l.count { it.source == TrackSource.Local } >= 5 }
            assertEquals(merged.sortedWith(newestFirst), merged)
            // The second argument maps downloaded remote ids. It is empty here, so only the Cloud
            // and Device rules decide.
            val cloud = filterTracks(merged, emptyMap<Long, Unit>(), LibraryFilter.Cloud)
            assertTrue(cloud.size == n && cloud.all { it.remoteId != null })
            assertTrue(filterTracks(merged, emptyMap<Long, Unit>(), LibraryFilter.Device).all { it.localUri != null && it.remoteId == null })
            // Marking only the first cloud song as downloaded makes the Downloaded filter return
            // exactly that song.
            assertEquals(listOf(cloud[0]), filterTracks(merged, mapOf(cloud[0].remoteId!! to Unit), LibraryFilter.Downloaded))
            assertEquals(merged.size, filterTracks(merged, emptyMap<Long, Unit>(), LibraryFilter.All).size)

            // A change on the server shows after a refresh.
            Stub.server.library.update(UpdateTrackMetadataRequest(cloud[0].remoteId!!, title = "tA refreshed"))
            try {
                onMain { s.refreshRemote() }
                s.tracks.await { l -> l.any { it.title == "tA refreshed" } }
            } finally {
                // reset restores the server's own metadata, so later tests see the original title.
                Stub.server.library.update(UpdateTrackMetadataRequest(cloud[0].remoteId!!, reset = true))
            }

            // Play from the second song: the queue is the list; its copy joins the library once.
            val list = cloud.take(2)
            // Index 1 starts playback at the second song of the two-song list.
            onMain { s.play(list, 1) }
            assertEquals(list, s.player.state.value.queue)
            assertEquals(1, s.player.state.value.index)
            assertNull(s.player.state.await { !it.preparing }.error)
            // The next song in the queue is fetched ahead.
            s.downloaded.await { list[0].remoteId in it && list[1].remoteId in it }
            // Downloading during play leaves the count of remote rows at n, so a fetched copy adds
            // no row of its own.
            assertEquals(n, s.tracks.value.count { it.isRemote })
        } finally {
            folders.remove(dir)
        }
    }

    @Test fun downloadsResumeOverLinkAndStreamQueueAndCancel() {
        val name = "03 Evening Glow.flac"
        val src = File("stubs/music/$name").readBytes()
        /** Resumes a download from a 1000-byte partial file; returns the song bytes metered. */
        fun resume(app: TestApp): Long {
            val s = app.state
            val t = app.song(name)
            val id = t.remoteId!!
            // A .part file holding the first 1000 correct bytes is where the download is expected
            // to resume.
            File(desktopDownloadDir, "$id.part").writeBytes(src.copyOf(1000))
            // download returns 1 here: one song was started.
            assertEquals(1, onMain { s.download(t) })
            s.downloaded.await { id in it }
            assertContentEquals(src, File(onMain { s.services.offline.playableUri(id) }!!).readBytes())
            // Only Songs records for this id are summed. With 1000 bytes already on disk, the link
            // path should meter exactly the remaining src.size − 1000.
            return s.usage.records.await { r -> r.any { it.kind == UsageKind.Songs && it.audioId == id } }
                .filter { it.kind == UsageKind.Songs && it.audioId == id }.sumOf { it.bytes }
        }
        // The link, with a Range request: only the missing bytes come over the network.
        app().use { assertEquals(src.size - 1000L, resume(it)) }
        // The stream from an offset.
        val streamOnly = StubServer(0, File("stubs/music"), links = false)
        app(signIn = false).use { app ->
            app.useServer(streamOnly)
            // Without links the stream path is used. Only the bound "less than the whole file" is
            // asserted, not an exact byte count.
            assertTrue(resume(app) < src.size)
        }
        streamOnly.stop()

        app().use { app ->
            val s = app.state
            val cloud = app.loaded().filter { it.isRemote }
            onMain {
                // Every cloud song is accepted. Two of them start at once, so the queue holds
                // cloud.size − 2.
                assertEquals(cloud.size, s.downloadAll(cloud))
                // Two at a time; the rest wait in a queue kept across restarts.
                assertEquals(cloud.size - 2, s.queued.value.size)
                // The queue is saved to prefs as comma-joined remote ids.
                assertEquals(s.queued.value.joinToString(","), s.prefs.get("download_queue"))
                // Cancelling the last queued song takes it out of the queue, leaving cloud.size −
                // 3.
                s.cancelDownload(s.tracks.value.first { it.remoteId == s.queued.value.last() })
                assertEquals(cloud.size - 3, s.queued.value.size)
            }
            onMain { s.cancelAllDownloads() }
            s.downloads.await { it.isEmpty() }
            assertTrue(s.queued.value.isEmpty())
            // Once the queue is empty, the saved download_queue key is removed rather than stored
            // as an empty value.
            assertNull(s.prefs.get("download_queue"))
        }
    }

    @Test fun artworkIsCachedOnDiskAndAbsentWithoutCover(): Unit = app().use { app ->
        val s = app.state
        val withCover = app.song("01 Morning Light.mp3")
        val id = withCover.remoteId!!
        assertTrue(withCover.hasArtwork)
        // artwork returns a decoded image for a song with a cover.
        val img = assertNotNull(onMain { s.artwork(withCover) })
        assertTrue(img.width > 0 && img.height > 0)
        // The bytes cached on disk must equal the server's thumbnail data, which shows the
        // thumbnail was stored as received.
        assertContentEquals(Stub.server.library.thumbnail(id).data, onMain { s.services.offline.loadArtwork(id) })
        val none = app.song("Quiet Hum.ogg")
        // A song without a cover gives null rather than a placeholder.
        assertNull(onMain { s.artwork(none) })
    }

    @Test fun editInfoSavesToServerAndUpdatesLibrary(): Unit = app().use { app ->
        val s = app.state
        val id = app.song("Quiet Hum.ogg").remoteId!!
        val form = s.audio(id)!!.toForm()
        // toRequest is given the original form so it can compare against it. Year is typed as text
        // ("1999") and arrives in the track as the number 1999.
        val ready = form.copy(title = "tA Hum", year = "1999").toRequest(id, form) as FormResult.Ready
        try {
            // updateTrackMetadata returns null on success.
            assertNull(onMain { s.updateTrackMetadata(ready.request) })
            // The edited flag is expected on the updated track along with the new title and year.
            s.tracks.await { l -> l.any { it.remoteId == id && it.title == "tA Hum" && it.year == 1999 && it.edited } }
        } finally {
            // reset = true puts the server's metadata back even when the asserts above fail.
            onMain { s.updateTrackMetadata(UpdateTrackMetadataRequest(id, reset = true)) }
        }
    }

    @Test fun deleteFromLibraryRemovesItFromStateAndServer(): Unit = app().use { app ->
        val s = app.state
        val lib = Stub.server.library
        // The server is shared by the whole run: its songs are put back afterwards.
        @Suppress("UNCHECKED_CAST")
        val entries = Library::class.java.getDeclaredField("entries").apply { isAccessible = true }.get(lib) as MutableMap<Long, Any>
        // LinkedHashMap keeps the saved entries in their original order.
        val saved = LinkedHashMap(entries)
        val t = app.song("Quiet Hum.ogg")
        try {
            val errors = mutableListOf<String>()
            onMain { s.deleteFromLibrary(t) { errors += it } }
            // Tracks are matched by key, which covers every row of that song.
            s.tracks.await { l -> l.none { it.key == t.key } }
            assertTrue(s.remote.value.none { it.id == t.remoteId })
            assertEquals(saved.size - 1, lib.size)
            assertTrue(errors.isEmpty())
        } finally {
            // The contents are swapped while holding the library's monitor. The push test also
            // locks the library object when reading its fields.
            synchronized(lib) { entries.clear(); entries.putAll(saved) }
        }
    }
}
