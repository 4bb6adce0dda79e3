/*
 * Checks the library screen's text search and its source filters against three tracks: a local
 * file, a remote track whose remoteId 1 is a key of the downloaded map, and a remote track with
 * remoteId 2 that is not.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import kotlin.test.assertEquals
import org.junit.Test

class LibrarySearchTest {
    private val local = Track("f:/m/Quiet Hum.ogg", "Quiet Hum", "Unknown Artist", source = TrackSource.Local, fileName = "Quiet Hum.ogg")
    private val saved = Track("r:1", "Morning Light", "Stub Band", "First Light", source = TrackSource.Remote, remoteId = 1, fileName = "01 Morning Light.mp3")
    private val cloud = Track("r:2", "Echo", "Echo Pair", "Echoes", source = TrackSource.Remote, remoteId = 2, fileName = "Echo.m4a")
    private val all = listOf(local, saved, cloud)

    @Test
    fun `searchTracks matches title, artist, album and file name, ignoring case`() {
        // Nothing in the local track contains " quiet " with its spaces, so this match shows that
        // the query is trimmed before comparing.
        assertEquals(listOf(local), searchTracks(all, " quiet "))
        assertEquals(listOf(saved), searchTracks(all, "STUB band"))
        assertEquals(listOf(cloud), searchTracks(all, "echoes"))
        // Only the cloud track's file name contains ".m4a", so this shows that file names are
        // searched.
        assertEquals(listOf(cloud), searchTracks(all, ".m4a"))
        // A blank query returns no tracks, not the whole library.
        assertEquals(emptyList(), searchTracks(all, "  "))
    }

    @Test
    fun `filterTracks keeps library order for each filter`() {
        val downloaded = mapOf(1L to Unit)
        assertEquals(all, filterTracks(all, downloaded, LibraryFilter.All))
        assertEquals(listOf(local), filterTracks(all, downloaded, LibraryFilter.Device))
        assertEquals(listOf(saved), filterTracks(all, downloaded, LibraryFilter.Downloaded))
        // Cloud keeps both remote tracks, whether downloaded or not, while Downloaded keeps only
        // those whose remoteId is a key of the map.
        assertEquals(listOf(saved, cloud), filterTracks(all, downloaded, LibraryFilter.Cloud))
    }
}
