/*
 * Shows a bottom sheet that edits one song's metadata as a TrackForm held in Compose state, seeded
 * from the song in AppState. Each field writes a copied form back into that state. Save hands the
 * form and its starting copy to toRequest, which picks one of three outcomes. Only a Ready outcome
 * starts an update, on a coroutine scope tied to this composition. The saving flag blocks a second
 * save until that update reports back, and all four pieces of state reset when audioId changes.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.FormResult
import com.caldato.ir.data.TrackForm
import com.caldato.ir.data.toForm
import com.caldato.ir.data.toRequest
import com.caldato.ir.ui.glass.GlassBottomSheet
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.launch

/**
 * The track editor: the [TrackForm] fields of the remote song [audioId]. Save sends only what
 * changed; an unchanged form just closes, an invalid one or a failed save shows its message.
 */
@Composable
fun BoxScope.EditTrackSheet(state: AppState, audioId: Long, backdrop: Backdrop, onClose: () -> Unit) {
    val c = Theme.colors
    // Taken once per audioId and kept as the baseline that toRequest compares against; a song
    // missing from state yields a blank TrackForm, so every filled field then counts as changed.
    val original = remember(audioId) { state.audio(audioId)?.toForm() ?: TrackForm() }
    var form by remember(audioId) { mutableStateOf(original) }
    var error by remember(audioId) { mutableStateOf<String?>(null) }
    var saving by remember(audioId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun save() {
        // Validation and comparison happen in toRequest; this method only routes its result, so a
        // form equal to the baseline closes without any request.
        when (val result = form.toRequest(audioId, original)) {
            FormResult.NoChanges -> onClose()
            is FormResult.Invalid -> error = result.message
            is FormResult.Ready -> {
                // Set before launching, so the Save action's guard ignores further taps while the
                // update is in flight; any old error is cleared at the same time.
                saving = true
                error = null
                scope.launch {
                    val failure = state.updateTrackMetadata(result.request)
                    saving = false
                    // A null result means the update succeeded; any other value is the message to
                    // show, and the sheet stays open with the user's edits intact.
                    if (failure == null) onClose() else error = failure
                }
            }
        }
    }
    // Dismissing the sheet calls onClose directly and discards unsaved edits.
    GlassBottomSheet(backdrop = backdrop, onDismiss = onClose) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextAction("Cancel", c.secondary, onClose)
            Text(
                "Edit Info", Modifier.weight(1f), color = c.text, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            TextAction(if (saving) "Saving…" else "Save") { if (!saving) save() }
        }
        error?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = accent, fontSize = 13.sp) }
        // The weight with fill false keeps the fields within the space left under the header, and
        // the vertical scroll reaches the rest when they overflow.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each field replaces the whole form with a copy, which triggers recomposition and
            // leaves original untouched for the comparison.
            SheetField("Title", form.title) { form = form.copy(title = it) }
            SheetField("Artists (separate with commas)", form.artists) { form = form.copy(artists = it) }
            SheetField("Featured Artists", form.featured) { form = form.copy(featured = it) }
            SheetField("Album", form.album) { form = form.copy(album = it) }
            SheetField("Album Artist", form.albumArtist) { form = form.copy(albumArtist = it) }
            SheetField("Year", form.year) { form = form.copy(year = it) }
            SheetField("Track Number", form.trackNumber) { form = form.copy(trackNumber = it) }
            SheetField("Genre", form.genre) { form = form.copy(genre = it) }
        }
    }
}

/** A labelled one-line text field, drawn like the search field. */
@Composable
internal fun SheetField(label: String, value: String, onChange: (String) -> Unit) {
    val c = Theme.colors
    Column {
        Text(label, Modifier.padding(start = 4.dp, bottom = 4.dp), color = c.secondary, fontSize = 13.sp)
        // A controlled field that shows only value, so the caller must store what onChange reports
        // or typing has no effect.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().clip(Shapes.field).background(c.text.copy(0.07f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(color = c.text, fontSize = 17.sp),
            singleLine = true,
            cursorBrush = SolidColor(accent),
        )
    }
}
