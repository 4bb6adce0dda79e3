/*
 * Provides the desktop versions of three platform hooks: an access banner and a back handler that
 * do nothing, and a settings section for managing music folders. The settings composable reads the
 * folder list from DesktopServices and the scan status, error and song list from AppState, and
 * redraws whenever any of them changes. Adding or removing a folder always calls rescanLocal right
 * after changing the folder list.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.DesktopServices
import javax.swing.JFileChooser

/** Desktop UI seams: the folder manager and the (no-op) back handler. */

/**
 * Desktop has no permission flow, so there is no access banner to show.
 */
@Composable
fun LocalAccessBanner(state: AppState) = Unit

/** Desktop windows don't have a system back gesture, so this does nothing. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

/**
 * Desktop folder manager: plain absolute paths kept in the desktop music folders, added via an
 * OS [JFileChooser]. Adding or removing a folder triggers a rescan of the local library.
 */
@Composable
fun PlatformSettings(state: AppState) {
    val colors = Theme.colors
    // Requires state.services to be a DesktopServices; any other implementation makes this cast
    // throw while composing.
    val folders = (state.services as DesktopServices).folders
    // Because the list is collected as Compose state, the add and remove actions below redraw the
    // rows without any manual refresh.
    val folderList by folders.folders.collectAsState()
    val scanning by state.localScanning.collectAsState()
    val scanError by state.localError.collectAsState()
    val songs by state.local.collectAsState()

    SectionHeader("Music Folders")
    Card {
        Text(
            "Caldato scans these folders when it starts. Use Rescan after adding music.",
            color = colors.secondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list shows only this placeholder, and the loop below then draws no rows.
        if (folderList.isEmpty()) {
            Text("No folders yet.", color = colors.secondary, modifier = Modifier.padding(vertical = 8.dp))
        }
        // Each stored path gets one row with its own remove button and a divider beneath it.
        for (path in folderList) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.folder, null, modifier = Modifier.size(20.dp), tint = accent)
                Spacer(Modifier.width(10.dp))
                // The weight lets a long path take the free width and end in an ellipsis, so the
                // remove button stays in view.
                Text(
                    path,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The folder is removed first and the rescan runs afterwards, so the song list is
                // rebuilt for the changed folder set.
                IconButton(onClick = { folders.remove(path); state.rescanLocal() }) {
                    Icon(
                        Icons.close,
                        "Remove folder",
                        modifier = Modifier.size(18.dp),
                        tint = colors.secondary,
                    )
                }
            }
            HorizontalDivider(color = colors.separator, thickness = 0.5.dp)
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            AccentButton("Add Folder", icon = Icons.add, onClick = {
                val chooser = JFileChooser().apply {
                    // Limits the dialog to directories, so the chosen file is always a folder.
                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    dialogTitle = "Choose a music folder"
                }
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    folders.add(chooser.selectedFile.absolutePath)
                    state.rescanLocal()
                }
            })
            // Disabled while scanning is true, so a second rescan can't be started from this
            // button until the current one finishes.
            AccentButton("Rescan", icon = Icons.refresh, enabled = !scanning, onClick = { state.rescanLocal() })
            // While scanning, a spinner replaces the song count. An empty library shows "0 songs"
            // once the scan ends.
            if (scanning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    "${songs.size} songs",
                    color = colors.secondary,
                    fontSize = 13.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The error line appears only when localError holds a message, and it sits below the
        // buttons.
        scanError?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}
