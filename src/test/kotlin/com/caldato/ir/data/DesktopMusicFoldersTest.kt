/*
 * Tests the desktop music-folder list and its scanner. The list is saved in prefs; the scan reads
 * tags, length and cover from each audio file under the folders. The first test uses its own
 * in-memory prefs. The second uses the platform's shared folder list, feeding an app that rescans
 * it.
 */
package com.caldato.ir.data

import com.caldato.ir.TestApp
import com.caldato.ir.await
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class DesktopMusicFoldersTest {
    /**
     * An in-memory Prefs: setting null removes the key, so a second DesktopMusicFolders over the
     * same map reads back exactly what was saved.
     */
    private class MapPrefs : Prefs {
        val map = mutableMapOf<String, String>()
        override fun get(key: String) = map[key]
        override fun set(key: String, value: String?) { if (value == null) map -= key else map[key] = value }
    }

    /** A temp folder holding copies of the sample music. */
    private fun musicCopy(): File = Files.createTempDirectory("music").toFile().also { File("stubs/music").copyRecursively(it) }

    @Test
    fun `add, scan and remove a folder read tags, length and cover`() = runBlocking {
        val dir = musicCopy()
        // A nested root reaches the same files twice; empty and non-audio files are skipped; an
        // unreadable one keeps its file name.
        File("stubs/music").copyRecursively(File(dir, "sub"))
        File(dir, "empty.mp3").createNewFile()
        File(dir, "notes.txt").writeText("x")
        File(dir, "Broken.mp3").writeText("not audio")
        val prefs = MapPrefs()
        val folders = DesktopMusicFolders(prefs)
        // The list may already hold entries when it starts, so results are compared against this
        // starting value.
        val before = folders.folders.value
        folders.add(dir.path)
        folders.add(File(dir, "sub").path)
        folders.add(dir.path)
        // A fresh instance over the same prefs sees both folders once each. The repeated add of
        // dir is ignored, and the list is persisted.
        assertEquals(before + dir.path + File(dir, "sub").path, DesktopMusicFolders(prefs).folders.value)

        val scanned = folders.scan().filter { it.localUri!!.startsWith(dir.path) }
        // 11 is 5 songs at the top, 5 under sub, plus Broken.mp3. The sub files are reached from
        // both roots but each is listed once. The empty file and the text file are skipped.
        assertEquals(11, scanned.size)
        val tracks = scanned.associateBy { it.fileName }
        val mp3 = tracks.getValue("01 Morning Light.mp3")
        assertEquals(listOf("Morning Light", "Stub Band", "First Light"), listOf(mp3.title, mp3.artist, mp3.album))
        assertTrue(mp3.durationMs in 1_000..2_000 && mp3.hasArtwork && mp3.source == TrackSource.Local)
        assertNotNull(folders.artwork(mp3))
        val flac = tracks.getValue("03 Evening Glow.flac")
        // The FLAC is expected to last exactly 1000 ms and to have no cover.
        assertEquals(listOf("Evening Glow", "1000", "false"), listOf(flac.title, "${flac.durationMs}", "${flac.hasArtwork}"))
        val broken = tracks.getValue("Broken.mp3")
        // The unreadable file falls back to its file name without the extension, "Unknown Artist",
        // and a length of 0.
        assertEquals(listOf("Broken", "Unknown Artist", "0"), listOf(broken.title, broken.artist, "${broken.durationMs}"))

        folders.remove(dir.path)
        folders.remove(File(dir, "sub").path)
        assertEquals(before, folders.folders.value)
        assertTrue(folders.scan().none { it.localUri!!.startsWith(dir.path) })
        dir.deleteRecursively()
        Unit
    }

    @Test
    fun `rescanLocal picks up an added folder and drops a removed one`() {
        val dir = musicCopy()
        // The platform's shared folder list is changed, so the folder is added before the app
        // starts and its startup scan includes it.
        val folders = (platformServices() as DesktopServices).folders
        folders.add(dir.path)
        TestApp(signIn = false).use { app ->
            val mine = { l: List<Track> -> l.count { it.localUri?.startsWith(dir.path) == true } }
            app.state.local.await { mine(it) == 5 }
            app.state.tracks.await { ts -> ts.any { it.key == "f:${File(dir, "Quiet Hum.ogg").absolutePath}" } }
            // Waiting for scanning to end makes the rescan below start after the startup scan has
            // finished.
            app.state.localScanning.await { !it }
            folders.remove(dir.path)
            app.state.rescanLocal()
            app.state.local.await { mine(it) == 0 }
        }
        dir.deleteRecursively()
    }
}
