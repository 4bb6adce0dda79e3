/*
 * Checks the usage meter's bucket merging and the mapping from gRPC method paths to usage kinds.
 */
package com.caldato.ir.data

import kotlin.test.assertEquals
import org.junit.Test

class DataUsageMeterTest {
    @Test
    fun `addTo merges one bucket and keeps an earlier artist over a blank one`() {
        val first = UsageRecord("2024-05", UsageKind.Songs, NetworkKind.Wifi, 4, "Band", "Song", 1000)
        var list = DataUsageMeter.addTo(emptyList(), first)
        list = DataUsageMeter.addTo(list, first.copy(artist = "", title = "", bytes = 500))
        list = DataUsageMeter.addTo(list, first.copy(network = NetworkKind.Mobile, bytes = 7))
        // The first two adds share month, kind, network and audio id, so they merge into 1000 +
        // 500 = 1500 and keep "Band" and "Song" over the blanks. A different network makes a
        // separate record, appended after the first.
        assertEquals(listOf(first.copy(bytes = 1500), first.copy(network = NetworkKind.Mobile, bytes = 7)), list)
    }

    @Test
    fun `usageKindOf sorts paths by purpose`() {
        val kinds = listOf("DownloadAudio", "GetAudioThumbnail", "ListMyAudioFiles", "GetMe", "GetMyPlayStats",
            "RecordPlays", "GetMyArtist", "ListMyPlaylists", "StartBotLogin", "CreatePlaylist")
            .map { usageKindOf("caldato.v1.UserService/$it") }
        // The two download paths map to null. The listing and stats paths map to Library, Plays
        // and Browse, and anything unmatched maps to Other.
        assertEquals(listOf(null, null, UsageKind.Library, UsageKind.Library, UsageKind.Plays, UsageKind.Plays,
            UsageKind.Browse, UsageKind.Browse, UsageKind.Other, UsageKind.Other), kinds)
    }
}
