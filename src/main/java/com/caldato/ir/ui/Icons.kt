/*
 * Maps the app's own icon names to Material's rounded vector icons in a single object, so a screen
 * can write Icons.play or Icons.Delete. Every member is a getter with no backing field, so each
 * read asks Material for its icon and nothing is fetched when the object is first used. Member
 * names mix lower and upper initials, and callers must use each one exactly as declared.
 */
package com.caldato.ir.ui

import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeMute
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons as M

/** The app's icons, one name per glyph, drawn from Material's rounded set. */
internal object Icons {
    val library: ImageVector get() = M.Rounded.LibraryMusic
    val explore: ImageVector get() = M.Rounded.Explore
    val search: ImageVector get() = M.Rounded.Search
    val person: ImageVector get() = M.Rounded.Person
    val play: ImageVector get() = M.Rounded.PlayArrow
    val pause: ImageVector get() = M.Rounded.Pause
    val next: ImageVector get() = M.Rounded.SkipNext
    val previous: ImageVector get() = M.Rounded.SkipPrevious
    val shuffle: ImageVector get() = M.Rounded.Shuffle
    val repeatOne: ImageVector get() = M.Rounded.RepeatOne
    /**
     * The AutoMirrored icons are flipped by Compose in right-to-left layouts; the rest draw the
     * same in every direction.
     */
    val queue: ImageVector get() = M.AutoMirrored.Rounded.QueueMusic
    /**
     * Playlist draws the PlaylistAdd glyph.
     */
    val Playlist: ImageVector get() = M.AutoMirrored.Rounded.PlaylistAdd
    val more: ImageVector get() = M.Rounded.MoreHoriz
    val musicNote: ImageVector get() = M.Rounded.MusicNote
    val cloudDownload: ImageVector get() = M.Rounded.CloudDownload
    /**
     * downloaded and Download are separate members: the first draws DownloadDone, the second the
     * plain Download arrow.
     */
    val downloaded: ImageVector get() = M.Rounded.DownloadDone
    val Download: ImageVector get() = M.Rounded.Download
    val Cloud: ImageVector get() = M.Rounded.Cloud
    /**
     * Phone draws Material's Computer glyph.
     */
    val Phone: ImageVector get() = M.Rounded.Computer
    /**
     * Queued draws the Schedule clock glyph.
     */
    val Queued: ImageVector get() = M.Rounded.Schedule
    val Stop: ImageVector get() = M.Rounded.Stop
    val Delete: ImageVector get() = M.Rounded.Delete
    /**
     * close also marks the Remove from Playlist menu item on the user playlist page.
     */
    val close: ImageVector get() = M.Rounded.Close
    val check: ImageVector get() = M.Rounded.Check
    val add: ImageVector get() = M.Rounded.Add
    /**
     * The up and down chevrons use the KeyboardArrow glyphs, while Back uses ChevronLeft.
     */
    val chevronUp: ImageVector get() = M.Rounded.KeyboardArrowUp
    val chevronDown: ImageVector get() = M.Rounded.KeyboardArrowDown
    val dragHandle: ImageVector get() = M.Rounded.DragHandle
    val folder: ImageVector get() = M.Rounded.Folder
    val refresh: ImageVector get() = M.Rounded.Refresh
    // No Material glyph for Telegram; a send arrow stands in.
    val telegram: ImageVector get() = M.AutoMirrored.Rounded.Send
    /**
     * The four volume members run from VolumeOff through VolumeMute and VolumeDown to VolumeUp,
     * and each is auto-mirrored.
     */
    val volumeOff: ImageVector get() = M.AutoMirrored.Rounded.VolumeOff
    val volumeMute: ImageVector get() = M.AutoMirrored.Rounded.VolumeMute
    val volumeDown: ImageVector get() = M.AutoMirrored.Rounded.VolumeDown
    val volumeUp: ImageVector get() = M.AutoMirrored.Rounded.VolumeUp
    val Back: ImageVector get() = M.Rounded.ChevronLeft
}
