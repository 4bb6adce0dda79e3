package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile

/** Display label for an item's primary artist, falling back to the file's
 *  performer and then [fallback] (e.g. a persisted device copy's stored
 *  performer) — the shared artist-fallback chain used by anything showing a
 *  remote/downloaded file's artist. */
fun AudioFile?.mainArtist(fallback: String = ""): String =
    this?.primaryArtists?.firstOrNull()?.takeIf { it.isNotBlank() }
        ?: this?.performer?.takeIf { it.isNotBlank() }
        ?: fallback.ifBlank { "Unknown Artist" }

/** Pure mapping from raw DAO rows to the grouped-view rows: joins each device
 *  copy to its current library entry by id, falling back to facts stored with
 *  the copy itself when the file is no longer in the library. */
fun storageItems(
    downloaded: Collection<DownloadedAudio>,
    remote: List<AudioFile>,
    libraryKnown: Boolean,
): List<StorageItem> {
    // associateBy keeps the last entry for a duplicate id; a device copy with no matching id joins
    // to null.
    val byId = remote.associateBy { it.id }
    return downloaded.map { d ->
        val a = byId[d.audioId]
        // The library entry wins when present, so renamed titles show; otherwise the copy's own
        // stored facts supply the title.
        val t = a?.toTrack() ?: d.toTrack()
        StorageItem(
            audioId = d.audioId,
            title = t.title,
            artist = a.mainArtist(d.performer),
            bytes = d.fileSize,
            downloadedAt = d.downloadedAt,
            addedAt = a?.let { if (it.createdAt > 0) it.createdAt else it.updatedAt } ?: 0L,
            format = audioExtension(d.mimeType, d.fileName).uppercase(),
            inLibrary = !libraryKnown || a != null,
        )
    }
}

/** Pure grouping + ordering that drives the Device Storage screens. An empty
 *  key sorts last for the date modes. */
fun groupStorage(items: List<StorageItem>, by: StorageGrouping): List<StorageGroup> {
    // A zero or negative timestamp maps to the empty key, so all undated items share one group.
    val groups = items.groupBy {
        when (by) {
            StorageGrouping.DownloadMonth ->
                if (it.downloadedAt > 0) monthOf(it.downloadedAt) else ""
            StorageGrouping.AddedMonth ->
                if (it.addedAt > 0) monthOf(it.addedAt) else ""
            StorageGrouping.Artist -> it.artist
            StorageGrouping.Format -> it.format
        }
    }.map { (key, list) ->
        val label = when (by) {
            StorageGrouping.DownloadMonth, StorageGrouping.AddedMonth -> monthLabel(key)
            else -> key
        }
        // Largest first.
        StorageGroup(key, label, list.sortedByDescending { it.bytes })
    }
    // Date keys are "" or the output of monthOf; descending string order puts newest first only if
    // monthOf yields sortable keys, and the isEmpty test pushes undated groups below all months.
    return when (by) {
        StorageGrouping.DownloadMonth, StorageGrouping.AddedMonth ->
            groups.sortedWith(
                compareBy<StorageGroup> { it.key.isEmpty() }
                    .thenByDescending { it.key },
            )
        else -> groups.sortedWith(
            compareByDescending<StorageGroup> { it.bytes }
                .thenBy { it.label.lowercase() },
        )
    }
}

/** Pure grouping + ordering for network-usage records. [month], when given,
 *  narrows the records to just that month's transfers before grouping. Each
 *  group carries a breakdown of its bytes: per kind for month and network
 *  groups, per month for kind groups, per song for artist groups. */
fun groupUsage(records: List<UsageRecord>, by: UsageGrouping, month: String? = null): List<UsageGroup> {
    // Slices are sorted largest first; equal keys from part merge into one slice.
    fun breakdown(
        list: List<UsageRecord>,
        part: (UsageRecord) -> String,
    ): List<Pair<String, Long>> = list.groupBy(part)
        .map { (k, v) -> k to v.sumOf { it.bytes } }
        .sortedByDescending { it.second }

    // Filtering happens before grouping, so a month filter with no matching records yields an
    // empty list for every grouping.
    val rs = if (month == null) records else records.filter { it.month == month }
    return when (by) {
        UsageGrouping.Month -> rs.groupBy { it.month }
            .map { (key, list) ->
                UsageGroup(key, monthLabel(key), list.sumOf { it.bytes },
                    breakdown(list) { it.kind.label })
            }.sortedByDescending { it.key }
        UsageGrouping.Kind -> rs.groupBy { it.kind }
            .map { (kind, list) ->
                UsageGroup(kind.name, kind.label, list.sumOf { it.bytes },
                    breakdown(list) { monthLabel(it.month) })
            }.sortedByDescending { it.bytes }
        UsageGrouping.Network -> rs.groupBy { it.network }
            .map { (net, list) ->
                UsageGroup(net.name, net.label, list.sumOf { it.bytes },
                    breakdown(list) { it.kind.label })
            }.sortedByDescending { it.bytes }
        UsageGrouping.Artist -> {
            // Song-attributable traffic first (per-artist, per-song); the
            // audioId==0 rest surfaces as its own group at the end.
            val (songRecords, other) = rs.partition { it.audioId != 0L }
            // Blank artists merge into one "Unknown Artist" group, the same label mainArtist falls
            // back to.
            val byArtist = songRecords.groupBy { it.artist.ifBlank { "Unknown Artist" } }
                .map { (artist, list) ->
                    val perSong = list.groupBy { it.audioId }
                        .map { (_, v) -> (v.firstOrNull { it.title.isNotBlank() }?.title
                            ?: "Unknown Title") to v.sumOf { it.bytes } }
                        .sortedByDescending { it.second }
                    UsageGroup(artist, artist, list.sumOf { it.bytes }, perSong)
                }.sortedByDescending { it.bytes }
            // The catch-all group uses an empty key; it is appended after the sorted artist
            // groups, so it stays last whatever its size.
            val otherGroup = if (other.isEmpty()) emptyList() else listOf(
                UsageGroup("", "Not song-specific", other.sumOf { it.bytes },
                    breakdown(other) { it.kind.label }),
            )
            byArtist + otherGroup
        }
    }
}
