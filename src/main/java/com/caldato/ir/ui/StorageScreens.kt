/*
 * Two account sub-pages, storage and data usage, each drawn in AccountScaffold under a title with
 * a back button. Each page collects AppState flows and keeps its chosen grouping in remembered
 * local state. It rebuilds its grouped sections in a remember keyed on those inputs, so grouping
 * runs again only when the data or the choice changes. The storage page asks for fresh figures
 * when it enters composition and launches download deletions in a scope tied to the composition.
 * The data usage page can open one month, whose records are then split by kind.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.StorageGrouping
import com.caldato.ir.data.UsageGrouping
import com.caldato.ir.data.deleteDownloads
import com.caldato.ir.data.formatBytes
import com.caldato.ir.data.formatDate
import com.caldato.ir.data.groupStorage
import com.caldato.ir.data.groupUsage
import com.caldato.ir.data.monthLabel
import com.caldato.ir.data.storageItems
import kotlinx.coroutines.launch

/**
 * One top-level lambda, shared by every SubPageTitle, draws the accent-tinted back icon.
 */
private val storageBackIcon: @Composable () -> Unit = { Icon(Icons.Back, "Back", tint = accent) }

/** Sub-page header: the back button, then the title. */
@Composable
private fun SubPageTitle(title: String, onBack: () -> Unit) {
    // The start inset is small because the icon button comes first and already takes up space.
    Row(Modifier.padding(start = 4.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = storageBackIcon)
        Text(title, color = Theme.colors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

/** Storage: what the app keeps on disk, the downloads grouped, and ways to free space. */
@Composable
internal fun StoragePage(state: AppState, bottomPadding: Dp, onBack: () -> Unit) {
    val c = Theme.colors
    val storage by state.storage.collectAsState()
    val downloaded by state.downloaded.collectAsState()
    val remote by state.remote.collectAsState()
    val downloads by state.downloads.collectAsState()
    val queued by state.queued.collectAsState()
    // Starts as DownloadMonth and is only remembered, not saved, so it goes back to DownloadMonth
    // whenever the page leaves composition.
    var grouping by remember { mutableStateOf(StorageGrouping.DownloadMonth) }
    // The scope is cancelled when the page leaves composition, and any deletion still running goes
    // with it.
    val scope = rememberCoroutineScope()
    // Figures are read again each time the page opens.
    LaunchedEffect(Unit) { state.refreshStorage() }
    // Regrouped only when the downloaded map, the remote list or the grouping changes. The third
    // argument is just whether the remote list has any entries. The storage figures are not part
    // of the key because the card reads them directly.
    val groups = remember(downloaded, remote, grouping) {
        groupStorage(storageItems(downloaded.values, remote, remote.isNotEmpty()), grouping)
    }

    AccountScaffold(header = { SubPageTitle(AccountPage.Storage.title, onBack) }, bottomPadding = bottomPadding) {
        Card(Modifier.padding(top = 12.dp)) {
            BytesRow("Downloads", storage.downloads)
            BytesRow("Cover cache", storage.artwork)
            BytesRow("Partial files", storage.partial)
            BytesRow("App data", storage.appData)
            BytesRow("Total", storage.total)
            // free is nullable. When it is null the Free row is left out rather than shown as
            // zero.
            storage.free?.let { BytesRow("Free", it) }
        }
        FlowRow(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These two buttons are always shown. The ones below appear only when there is
            // something for them to act on.
            AccentButton("Clear Cover Cache", onClick = { state.clearArtworkCache() })
            AccentButton("Clear Partial Files", onClick = { state.clearPartialDownloads() })
            // Shown while any download is running or waiting in the queue.
            if (downloads.isNotEmpty() || queued.isNotEmpty()) {
                AccentButton("Stop All Downloads", onClick = { state.cancelAllDownloads() })
            }
            if (downloaded.isNotEmpty()) {
                // The keys are copied into a list when the button is clicked. The deletion runs in
                // the page scope, not on the click path.
                AccentButton("Remove All Downloads", onClick = { scope.launch { state.deleteDownloads(downloaded.keys.toList()) } })
            }
        }
        // Scrolls sideways so chips that don't fit the width can still be reached.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per StorageGrouping entry, in declaration order. Tapping one sets grouping,
            // which changes the key of the groups remember above and regroups the list.
            StorageGrouping.entries.forEach { g -> Chip(g.label, grouping == g) { grouping = g } }
        }
        // With no groups, this note is the only thing shown under the chips, because the loop
        // below draws nothing.
        if (groups.isEmpty()) {
            Text("No downloads.", color = c.secondary, modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp))
        }
        for (group in groups) {
            // A group with a blank label is titled "Unknown".
            SectionHeader(group.label.ifBlank { "Unknown" })
            Card {
                // The summary row shows the group's item count and the group's total bytes.
                BytesRow("${group.items.size} songs", group.bytes)
                for (item in group.items) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.title, color = c.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Items not in the library get a note added after the artist. The
                            // format is appended in both cases.
                            val where = if (item.inLibrary) item.artist else "${item.artist} · not in library"
                            Text("$where · ${item.format}", color = c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Removes only this item's download, by audioId, in the same page scope
                        // that Remove All uses.
                        IconButton(onClick = { scope.launch { state.deleteDownloads(listOf(item.audioId)) } }) {
                            Icon(Icons.Delete, "Remove download", Modifier.size(20.dp), tint = c.secondary)
                        }
                    }
                }
            }
        }
    }
}

/** Data usage: metered bytes since the meter started, grouped, with a month's detail. */
@Composable
internal fun DataUsagePage(state: AppState, bottomPadding: Dp, onBack: () -> Unit) {
    val c = Theme.colors
    val records by state.usage.records.collectAsState()
    val since by state.usage.since.collectAsState()
    // Month is the starting grouping. Like month below, it is not saved when the page leaves
    // composition.
    var grouping by remember { mutableStateOf(UsageGrouping.Month) }
    // The month whose detail is open, or null for all months.
    var month by remember { mutableStateOf<String?>(null) }
    // Sets the grouping actually used. With a month open under Month grouping, that month is split
    // by Kind. Under any other chip the chosen grouping is used, and month is still passed through
    // to groupUsage.
    val by = if (month != null && grouping == UsageGrouping.Month) UsageGrouping.Kind else grouping
    // Regrouped only when the records, the grouping in use or the open month changes.
    val groups = remember(records, by, month) { groupUsage(records, by, month) }

    // With a month open, the title shows that month's label, and back clears month to return to
    // all months instead of leaving the page.
    AccountScaffold(
        header = {
            val m = month
            if (m == null) SubPageTitle(AccountPage.DataUsage.title, onBack) else SubPageTitle(monthLabel(m)) { month = null }
        },
        bottomPadding = bottomPadding,
    ) {
        Card(Modifier.padding(top = 12.dp)) {
            // This total covers every record since the meter started, whatever grouping or month
            // is shown below.
            BytesRow("Since ${formatDate(since)}", records.sumOf { it.bytes })
            // Reset also closes any open month detail.
            TextAction("Reset") { state.usage.reset(); month = null }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Changing the chip while a month is open keeps month set. It only stops the Kind
            // split when a grouping other than Month is chosen.
            UsageGrouping.entries.forEach { g -> Chip(g.label, grouping == g) { grouping = g } }
        }
        if (groups.isEmpty()) {
            Text("No data used yet.", color = c.secondary, modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp))
        }
        for (group in groups) {
            // A month group opens that month's detail.
            val open = if (by == UsageGrouping.Month) Modifier.clickable { month = group.key } else Modifier
            Card(open.padding(bottom = 10.dp)) {
                // The card's first row shows the group label and its total bytes.
                BytesRow(group.label, group.bytes)
                // parts holds label-and-bytes pairs. Each pair is drawn as an indented, smaller
                // line under the group total.
                for ((label, bytes) in group.parts) {
                    Row {
                        Text(label, color = c.secondary, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 12.dp))
                        Text(formatBytes(bytes), color = c.secondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
