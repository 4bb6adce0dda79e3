package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile

/**
 * One playable song, from the server, a downloaded copy or a local folder. [key] is unique
 * across sources ("r:<id>" for server songs, "f:<path>" for local files).
 */
data class Track(
    val key: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationMs: Long = 0,
    val source: TrackSource,
    val remoteId: Long? = null,
    val localUri: String? = null,
    val fileSize: Long = 0,
    val mimeType: String = "",
    val fileName: String = "",
    val hasArtwork: Boolean = false,
    val addedAt: Long = 0,
    val year: Int = 0,
    val edited: Boolean = false,
    val playable: Boolean = true,
) {
    /** True for a server song, whether or not a downloaded copy exists. */
    val isRemote: Boolean get() = source == TrackSource.Remote
}

private fun String.withoutExtension(): String = substringBeforeLast('.', missingDelimiterValue = this)

/**
 * The "r:" id matches DownloadedAudio.toTrack, so both give the same Track id for one file.
 */
fun AudioFile.toTrack(): Track = Track(
    key = "r:$id",
    title = displayTitle.ifBlank { title }.ifBlank { fileName.withoutExtension() }.ifBlank { "Unknown Title" },
    artist = artistLine().ifBlank { performer }.ifBlank { "Unknown Artist" },
    album = albumTitle,
    durationMs = duration * 1000,
    source = TrackSource.Remote,
    remoteId = id,
    fileSize = fileSize,
    mimeType = mimeType,
    hasArtwork = thumbnailFileId.isNotEmpty(),
    addedAt = createdAt.takeIf { it > 0 } ?: updatedAt,
    fileName = fileName,
    year = releaseYear,
    edited = editedFields.isNotEmpty(),
)

/** "Primary feat. Featured"; just the primary artists when either list is empty. */
fun AudioFile.artistLine(): String {
    val primary = primaryArtists.joinToString(", ")
    val featured = featuredArtists.joinToString(", ")
    return when {
        featured.isNotEmpty() && primary.isNotEmpty() -> "$primary feat. $featured"
        else -> primary
    }
}

fun DownloadedAudio.toTrack(): Track = Track(
    key = "r:$audioId",
    title = title.ifBlank { fileName.withoutExtension() }.ifBlank { "Unknown Title" },
    artist = performer.ifBlank { "Unknown Artist" },
    durationMs = duration * 1000,
    source = TrackSource.Remote,
    remoteId = audioId,
    fileSize = fileSize,
    mimeType = mimeType,
    hasArtwork = hasThumbnail,
    addedAt = downloadedAt,
    fileName = fileName,
)

fun downloadedAudioOf(a: AudioFile, now: Long): DownloadedAudio = DownloadedAudio(
    audioId = a.id,
    title = a.title,
    performer = a.performer,
    fileName = a.fileName,
    mimeType = a.mimeType,
    duration = a.duration,
    fileSize = a.fileSize,
    hasThumbnail = a.thumbnailFileId.isNotEmpty(),
    downloadedAt = now,
)

/** Extension for a cached remote file: prefer the name's own suffix, fall back to the mime type. */
fun audioExtension(mime: String, fileName: String): String {
    val ext = fileName.substringAfterLast('.', "").lowercase()
    // Only a 2-4 character suffix counts as an extension; anything else falls back to the mime
    // type.
    if (ext.length in 2..4) return ext
    return when (mime.lowercase()) {
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/flac", "audio/x-flac" -> "flac"
        "audio/ogg", "audio/opus" -> "ogg"
        "audio/aac", "audio/m4a", "audio/mp4", "audio/x-m4a" -> "m4a"
        "audio/wav", "audio/x-wav" -> "wav"
        else -> "mp3"
    }
}

fun formatDuration(ms: Long): String {
    // Zero or negative durations show as a placeholder.
    if (ms <= 0) return "--:--"
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    fun Long.two() = toString().padStart(2, '0')
    return if (h > 0) "$h:${m.two()}:${s.two()}" else "$m:${s.two()}"
}

fun formatBytes(b: Long): String = when {
    // Multiplying by 10 before dividing keeps one decimal place, truncated. Example: 1_610_612_736
    // bytes gives 15, then "1.5 GB".
    b >= 1L shl 30 -> "${b * 10 / (1L shl 30) / 10.0} GB"
    b >= 1 shl 20 -> "${b * 10 / (1 shl 20) / 10.0} MB"
    b >= 1 shl 10 -> "${b / (1 shl 10)} KB"
    else -> "$b B"
}

/** A date only (UTC `yyyy-MM-dd`) for a Unix-seconds timestamp, via Hinnant's `civil_from_days`. */
fun formatDate(epochSeconds: Long): String {
    if (epochSeconds <= 0) return ""
    // Shifts days since 1970-01-01 so day 0 is 0000-03-01, putting leap days at the end of each
    // year.
    val z = epochSeconds / 86_400 + 719_468
    // Floors the division for negative day counts so the era is correct before year 0.
    val era = (if (z >= 0) z else z - 146_096) / 146_097
    val doe = z - era * 146_097
    val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // Months count from March (0) to February (11); 153 days span each five-month cycle.
    val moe = (5 * doy + 2) / 153
    val day = doy - (153 * moe + 2) / 5 + 1
    val month = if (moe < 10) moe + 3 else moe - 9
    // January and February sit at the end of the March-based year, so they belong to the next
    // calendar year. Example: 86_400 gives "1970-01-02".
    val year = yoe + era * 400 + if (month <= 2) 1 else 0
    return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}

/** Descending by `addedAt`, then by title, case-insensitively. */
val newestFirst: Comparator<Track> =
    compareByDescending<Track> { it.addedAt }
        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
