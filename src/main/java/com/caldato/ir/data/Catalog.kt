package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile

/**
 * Reuses the existing [Track] for each remote file when one is already known; otherwise a
 * track is built fresh. Order preserved.
 */
fun AppState.tracksFor(files: List<AudioFile>): List<Track> {
    val known = tracks.value.associateBy(Track::key)
    // The "r:" prefix must match the key format remote tracks use, or every file is rebuilt fresh.
    return files.map { known["r:${it.id}"] ?: it.toTrack() }
}

/**
 * A minimal [Track] for drawing a cover thumbnail by a representative song's id. The track is
 * stripped to just its id; [key] is used only when there is no id.
 */
fun coverTrack(
    audioId: Long,
    key: String,
): Track =
    Track(
        key = if (audioId > 0) "r:$audioId" else key,
        title = "",
        artist = "",
        source = TrackSource.Remote,
        remoteId = audioId.takeIf { it > 0 },
        hasArtwork = audioId > 0,
        playable = audioId > 0,
    )

/** "1 song" / "n songs". */
fun songs(n: Long): String = if (n == 1L) "1 song" else "$n songs"

/** "1 album" / "n albums". */
fun albumsLabel(n: Long): String = if (n == 1L) "1 album" else "$n albums"

/** "MP3 · 320 kbps · 28.4 MB" style label for a file's quality badge; lossless formats show no bitrate. */
fun qualityLabel(a: AudioFile): String {
    val ext = audioExtension(a.mimeType, a.fileName).uppercase()
    // Bits over duration in kbps, assuming duration in seconds: 28,400,000 bytes over 710 s gives
    // 320.
    val bitrateKbps = if (a.duration > 0 && a.fileSize > 0) (a.fileSize * 8) / a.duration / 1000 else 0L
    val lossless = ext in setOf("FLAC", "WAV")
    val parts =
        listOf(
            ext,
            if (!lossless && bitrateKbps > 0) "$bitrateKbps kbps" else null,
            if (a.fileSize > 0) formatBytes(a.fileSize) else null,
        )
    return parts.filterNotNull().joinToString(" · ")
}

/** Collapse runs into ranges: [1,2,3,5,8,9] → "1–3, 5, 8, 9". */
fun missingLabel(numbers: List<Int>): String {
    // Empty input gives an empty string rather than a range.
    if (numbers.isEmpty()) return ""
    val ranges = mutableListOf<String>()
    var start = numbers.first()
    var prev = start
    // Int.MIN_VALUE is a sentinel that can never extend a run, forcing the last run to be flushed.
    for (n in numbers.drop(1) + Int.MIN_VALUE) {
        if (n == prev + 1) prev = n else {
            ranges += when {
                prev == start -> "$start"
                // A run of exactly two is written as two numbers, e.g. [5,6] gives "5, 6", not
                // "5–6".
                prev == start + 1 -> "$start, $prev"
                else -> "$start–$prev"
            }
            start = n
            prev = n
        }
    }
    return ranges.joinToString(", ")
}
