package com.caldato.ir.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.caldato.ir.TestApp
import com.caldato.ir.await
import com.caldato.ir.data.AppState
import com.caldato.ir.ui.glass.DialogAction
import com.caldato.ir.ui.glass.DialogSpec
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LiquidDialogHost
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.cancel
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import kotlin.test.assertEquals

/**
 * The window's content as main() joins it: App() reads its AppState from AppHolder, so the
 * TestApp here only prepares a fresh, signed-in start (prefs, data folder, stub server) that
 * AppHolder's state then reads, as on a second start of the program.
 */
@OptIn(ExperimentalTestApi::class)
class AppShellUiTest {
    companion object {
        private lateinit var app: TestApp
        private lateinit var state: AppState

        @BeforeClass @JvmStatic fun start() {
            app = TestApp()
            app.state.tracks.await { it.isNotEmpty() }  // the session is in the prefs by then
            // Read only after the session is saved, so this state starts signed in.
            state = AppHolder.state
        }

        @AfterClass @JvmStatic fun stop() {
            // Playback is paused before the scope is cancelled.
            state.player.pause()
            // AppHolder's state lives for the JVM; stopping its work keeps it out of later tests.
            state.scope.cancel()
            app.close()
        }
    }

    /**
     * Only the narrow tab bar's items carry the tab role; sidebar entries are matched by click
     * action.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * A lambda, so the width state is read inside the content and a change recomposes the box.
     */
    private fun ComposeUiTest.showApp(width: () -> Int = { 420 }) =
        setContent { Box(Modifier.requiredSize(width().dp, 760.dp)) { App() } }

    /** Tab bar below 900 dp (899) switching the page; sidebar, player bar and the search box's song table from 900 dp. */
    @Test
    fun narrowTabBarAndWideLayout() = runComposeUiTest {
        // 899 dp is the widest narrow layout; 900 switches to the sidebar.
        var width by mutableStateOf(899)
        showApp { width }
        Tab.entries.forEach { onNode(hasText(it.label) and isTab).assertExists() }
        // "#" heads the song table, which is not there until the wide search box is used.
        onNodeWithText("#").assertDoesNotExist()
        onNode(hasText("Search") and isTab).performClick()
        onNodeWithText("Songs, artists").assertExists()
        onNode(hasText("Account") and isTab).performClick()
        onNodeWithText("THEME").assertExists()

        width = 900
        waitForIdle()
        onAllNodes(isTab).assertCountEquals(0)
        Tab.entries.forEach { onNode(hasText(it.label) and hasClickAction()).assertExists() }
        onNodeWithContentDescription("Playing next").assertExists()   // player bar
        onNodeWithText("#").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextInput("echo")            // the sidebar's search box
        onNodeWithText("#").assertExists()                             // song table header
        // only the matches: a song that neither matches nor plays in the player bar is gone
        val other = state.tracks.value.first { !it.title.contains("echo", true) && it.key != state.player.state.value.current?.key }
        onNodeWithText(other.title, substring = true).assertDoesNotExist()
    }

    /** Library rows list the songs and a click plays the clicked one. */
    @Test
    fun libraryRowsListSongsAndClickPlays() = runComposeUiTest {
        val songs = state.tracks.await { it.isNotEmpty() }
        showApp()
        songs.forEach { waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(it.title).fetchSemanticsNodes().isNotEmpty() } }
        // The last song with a unique title, so the click finds exactly one node.
        val pick = songs.last { s -> songs.count { it.title == s.title } == 1 }
        onNodeWithText(pick.title).performClick()
        state.player.state.await { it.current?.key == pick.key }
        state.player.pause()
    }

    /** Now Playing opens from the mini player, shows the song, closes by the handle or an outside tap. */
    @Test
    fun nowPlayingOpensAndCloses() = runComposeUiTest {
        val songs = state.tracks.await { it.isNotEmpty() }
        showApp()
        onNode(hasText("Account") and isTab).performClick()  // no song rows under the mini player
        state.play(songs.take(1), 0)  // a one-song queue loops, so the title stays
        val title = songs[0].title
        // One node: only the mini player shows the title, and the open sheet adds a second.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(title).fetchSemanticsNodes().size == 1 }
        val sheetOpen = { onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }

        onNodeWithText(title).performClick()
        onNodeWithContentDescription("Repeat song").assertExists()
        assertEquals(true, sheetOpen())
        // The handle is found by its 56 × 28 dp size among the clickable nodes.
        val handle = onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .indexOfFirst { with(density) { it.size.width == 56.dp.roundToPx() && it.size.height == 28.dp.roundToPx() } }
        onAllNodes(hasClickAction())[handle].performClick()
        onNodeWithContentDescription("Repeat song").assertDoesNotExist()

        onNodeWithText(title).performClick()
        assertEquals(true, sheetOpen())
        onRoot().performTouchInput { click(Offset(centerX, 30f)) }    // above the sheet's 56 dp top inset
        onNodeWithContentDescription("Repeat song").assertDoesNotExist()
        assertEquals(false, sheetOpen())
    }

    /** Confirmation dialogs: a second tap on Delete while the dialog closes runs nothing more. */
    @Test
    fun dialogActionRunsOnceWhileTheDialogCloses() = runComposeUiTest {
        val dialogs = Dialogs()
        var runs = 0
        setContent { CaldatoTheme(dark = false) { LiquidDialogHost(dialogs, rememberLayerBackdrop()) } }
        dialogs.show(DialogSpec("Delete Playlist?", null, listOf(DialogAction("Cancel"), DialogAction("Delete", true, true) { runs++ })))
        waitForIdle()
        // With the clock stopped, one frame passes, so the dialog is closing when the second tap
        // lands.
        mainClock.autoAdvance = false
        onNodeWithText("Delete").performClick()
        mainClock.advanceTimeByFrame()
        onNodeWithText("Delete").performClick()   // the card is still there, closing
        // The action ran once, for the first tap only.
        assertEquals(1, runs)
    }
}
