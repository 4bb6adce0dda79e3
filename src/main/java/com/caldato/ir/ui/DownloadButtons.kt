package com.caldato.ir.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.formatBytes
import com.caldato.ir.data.songs
import com.caldato.ir.ui.glass.DialogAction
import com.caldato.ir.ui.glass.DialogSpec
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LiquidIconButton
import com.caldato.ir.ui.glass.LocalDialogs

/**
 * "Download these songs for offline play" for a collection of tracks.
 *
 * The button changes form as the state does:
 *  - nothing missing → hidden (the collection is already offline),
 *  - nothing in flight → a download glyph (starts downloading the missing songs),
 *  - downloading → a Stop disc ringed by a determinate progress arc.
 *
 * Tapping it asks for confirmation first.
 */
@Composable
fun DownloadAllButton(
    state: AppState,
    tracks: List<Track>,
    /** Noun for dialogs, e.g. "this album" / "this playlist". */
    what: String,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    /** Space to put on the leading edge before the button when it is shown. */
    leadingGap: Dp = 0.dp,
) {
    val colors = Theme.colors
    val dialogs = LocalDialogs.current
    val downloaded by state.downloaded.collectAsState()
    val downloads by state.downloads.collectAsState()
    val queued by state.queued.collectAsState()
    val user by state.user.collectAsState()

    // Only downloadable tracks. Missing = not on disk yet, including ones already
    // queued or mid-flight.
    val remote = tracks.mapNotNull { it.remoteId }.distinct()
    // Uses distinct remote ids, so a song listed twice in the collection counts once toward both
    // the total and the progress ring.
    val missing = remote.filter { it !in downloaded }
    // Nothing remote, or everything already on disk → nothing to offer.
    if (remote.isEmpty() || missing.isEmpty()) return
    // A missing song counts as "in flight" if its fetch started (downloads) or it's
    // waiting its turn (queued).
    val queuedSet = queued.toSet()
    // Computed only from missing ids, so a song that finished but still has an entry in downloads
    // is not counted twice against done.
    val active = missing.filter { it in queuedSet || it in downloads }
    val done = remote.size - missing.size

    // Placed before the button and only when it renders, so a hidden button leaves no stray gap.
    if (leadingGap > 0.dp) Spacer(Modifier.width(leadingGap))
    // The stop check comes first, so a batch in flight can still be stopped even when no user is
    // signed in.
    val onClick = {
        if (active.isNotEmpty()) {
            // Already going: just offer to stop what's left.
            dialogs.confirmStopDownloads(state, tracks, left = active.size)
        } else if (user == null) {
            dialogs.show(
                DialogSpec(
                    title = "Sign In to Download",
                    message = "Sign in with Telegram to download songs from your library.",
                    actions = listOf(DialogAction("OK", primary = true)),
                )
            )
        } else {
            dialogs.confirmDownloadAll(state, tracks, what)
        }
    }

    LiquidIconButton(
        onClick = onClick,
        size = size,
        modifier = modifier,
        background = colors.buttonSurface,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (active.isNotEmpty()) {
                // Sum every active song's partial progress on top of the saved ones so the
                // ring keeps climbing over the batch instead of "restarting" per song.
                val partial = active.sumOf { (downloads[it]?.fraction ?: 0f).toDouble() }
                // The ratio is always in 0..1 when fractions are, since done + active.size never
                // exceeds remote.size; the clamp only guards a fraction outside 0..1. Example: 10
                // remote, 4 on disk, two active at 0.5 and 0.25 gives (4 + 0.75) / 10 = 0.475.
                val frac = ((done + partial) / remote.size).toFloat().coerceIn(0f, 1f)
                // Stop disc ringed by how far through the collection the batch is.
                CircularProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.size(size * 0.6f),
                    color = accent,
                    strokeWidth = 2.5.dp,
                    trackColor = colors.separator,
                )
                // Sized well inside the 0.6 ring so the stop glyph doesn't touch the arc.
                Icon(Icons.Stop, "Stop downloading", Modifier.size(size * 0.22f), accent)
            } else {
                Icon(Icons.Download, "Download $what", Modifier.size(size * 0.5f), accent)
            }
        }
    }
}

/** "Download N songs?" — mentions the approximate size of what's missing. */
fun Dialogs.confirmDownloadAll(state: AppState, tracks: List<Track>, what: String) {
    // Recomputed from state at tap time rather than reusing the composable's list, so the count
    // and size match what downloadAll will actually fetch; returns without a dialog if everything
    // arrived meanwhile.
    val missing = state.notDownloaded(tracks)
    if (missing.isEmpty()) return
    val bytes = missing.sumOf { it.fileSize }
    // How many downloadable songs there are, so the copy can say "every song" when
    // none of them are on disk yet.
    val total = tracks.count { it.remoteId != null }
    show(
        DialogSpec(
            title = "Download ${songs(missing.size.toLong())}?",
            message = buildString {
                append("Downloads ")
                append(if (missing.size == total) "every song in $what"
                       else "the ${songs(missing.size.toLong())} in $what you don't have yet")
                // Size is left out when the missing songs report no bytes, rather than showing a
                // zero size.
                if (bytes > 0L) append(" (about ${formatBytes(bytes)})")
                append(" so they play offline. They download a couple at a time in the background.")
            },
            actions = listOf(
                DialogAction("Cancel"),
                DialogAction("Download", primary = true) { state.downloadAll(tracks) },
            ),
        )
    )
}

/** Offers to stop the downloads still left in the batch. */
private fun Dialogs.confirmStopDownloads(state: AppState, tracks: List<Track>, left: Int) {
    show(
        DialogSpec(
            title = "Stop Downloading?",
            message = "${songs(left.toLong())} still to go. Songs already downloaded are kept.",
            actions = listOf(
                DialogAction("Keep Going"),
                DialogAction("Stop", primary = true, destructive = true) { state.cancelDownloads(tracks) },
            ),
        )
    )
}
