package com.caldato.ir.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.caldato.ir.data.AppState

@Composable
private fun AppMainContent(
    state: AppState,
    tabDelegate: MutableState<Tab>,
    bottomPaddingDelegate: State<Dp>,
) {
    // Reads the padding through a helper taking the State itself, so the value is read inside this
    // composable and a padding change recomposes this scope.
    val bottomPadding = bottomPaddingOf(bottomPaddingDelegate)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The tab is read here, inside the inner Box, so a tab change recomposes only this
            // content and not the outer layout.
            val currentTab = tabOf(tabDelegate)
            when (currentTab) {
                // Library and Browse can jump straight to the Account tab by writing the shared
                // tab state, not through selectTab.
                Tab.Library -> LibraryScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                    onOpenAccount = { setTab(tabDelegate, Tab.Account) },
                )

                Tab.Browse -> BrowseNavigator(
                    state = state,
                    rootRoute = BrowseRoute.Home,
                    insets = BrowseInsets(0.dp, bottomPadding, true),
                    onOpenAccount = { setTab(tabDelegate, Tab.Account) },
                )

                Tab.Search -> SearchScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                )

                Tab.Account -> AccountScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                )
            }
        }
    }
}

// Slide offsets: the animated element moves by its full size.
private fun enterOffset(fullSize: Int): Int = fullSize

private fun exitOffset(fullSize: Int): Int = fullSize

@Composable
private fun AnimatedVisibilityScope.AppMiniPlayerSlot(
    state: AppState,
    contentBackdrop: LayerBackdrop,
    nowPlayingDelegate: MutableState<Boolean>,
) {
    // Opening the mini player only sets the now-playing flag to true; nothing here sets it back to
    // false.
    MiniPlayer(
        state = state,
        backdrop = contentBackdrop,
        onOpen = { setNowPlaying(nowPlayingDelegate, true) },
    )
}

private fun selectTab(tabDelegate: MutableState<Tab>, tab: Tab) {
    setTab(tabDelegate, tab)
}

/**
 * Same full-size slide as enterOffset, for the second animated element.
 */
private fun secondEnterOffset(fullSize: Int): Int = fullSize

private fun secondExitOffset(fullSize: Int): Int = fullSize
