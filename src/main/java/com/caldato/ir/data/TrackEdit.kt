/*
 * Maps a library track into editable text fields and turns edited fields back into a partial
 * update request. toForm seeds both the form and the original snapshot. toRequest parses numbers
 * with parseFormNumber and name lists with splitNames, then compares them with that snapshot. It
 * returns Invalid, NoChanges or Ready.
 */
package com.caldato.ir.data

import com.caldato.ir.proto.ArtistNames
import com.caldato.ir.proto.AudioFile
import com.caldato.ir.proto.UpdateTrackMetadataRequest

/** Fill the edit form from the library's current view of the track. */
fun AudioFile.toForm(): TrackForm = TrackForm(
    title = displayTitle.ifBlank { title },
    artists = primaryArtists.ifEmpty { listOfNotNull(performer.ifBlank { null }) }
        .joinToString(", "),
    featured = featuredArtists.joinToString(", "),
    album = albumTitle,
    albumArtist = albumArtist,
    year = releaseYear.takeIf { it > 0 }?.toString().orEmpty(),
    trackNumber = trackNumber.takeIf { it > 0 }?.toString().orEmpty(),
    genre = genre,
)

/**
 * Splits on ASCII and Arabic-script commas and semicolons, trims, and drops empties, so "A ، B;;"
 * gives [A, B].
 */
fun splitNames(raw: String): List<String> =
    raw.split(',', '،', ';', '؛').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Accept Persian and Arabic-Indic digits and tolerate surrounding
 * whitespace; blank means 0, anything that is not a non-negative
 * number yields null.
 */
fun parseFormNumber(raw: String): Int? {
    // Maps each Persian or Arabic-Indic digit by its offset from zero, so "۱۳۹۸" becomes "1398".
    val normalized = raw.trim().map { ch ->
        when (ch) {
            in '۰'..'۹' -> '0' + (ch - '۰')
            in '٠'..'٩' -> '0' + (ch - '٠')
            else -> ch
        }
    }.joinToString("")
    if (normalized.isEmpty()) return 0
    // Non-digits and values beyond Int range give null; "-5" parses but is rejected below.
    val value = normalized.toIntOrNull() ?: return null
    return value.takeIf { it >= 0 }
}

/** Builds an update request holding only the fields that differ from [original]. */
fun TrackForm.toRequest(audioId: Long, original: TrackForm): FormResult {
    // A blank year parses to 0, so clearing a year sends 0 when the original had one.
    val year = parseFormNumber(year)
        ?: return FormResult.Invalid("Year must be a number, like 2019 or 1398.")
    val track = parseFormNumber(trackNumber)
        ?: return FormResult.Invalid("Track number must be a number.")
    if (track > 999) return FormResult.Invalid("Track number must be 999 or less.")
    // A blank or unparsable original counts as 0.
    val originalYear = parseFormNumber(original.year) ?: 0
    val originalTrack = parseFormNumber(original.trackNumber) ?: 0

    fun changed(a: String, b: String) = a.trim() != b.trim()
    // Yields the trimmed value only if it differs after trimming; null leaves the field out of the
    // request.
    fun text(now: String, before: String) = now.trim().takeIf { changed(now, before) }

    // Comparing split lists ignores spacing and separator changes; if either list changes, both
    // are sent.
    val artistsChanged = splitNames(artists) != splitNames(original.artists) ||
        splitNames(featured) != splitNames(original.featured)

    val request = UpdateTrackMetadataRequest(
        audioId = audioId,
        title = text(title, original.title),
        artists = if (artistsChanged) ArtistNames(
            primary = splitNames(artists),
            featured = splitNames(featured),
        ) else null,
        album = text(album, original.album),
        albumArtist = text(albumArtist, original.albumArtist),
        releaseYear = year.takeIf { it != originalYear },
        trackNumber = track.takeIf { it != originalTrack },
        genre = text(genre, original.genre),
    )
    // Equal to the audioId-only request means every field kept its default, so nothing differs.
    return if (request == UpdateTrackMetadataRequest(audioId = audioId)) FormResult.NoChanges
    else FormResult.Ready(request)
}
