package com.caldato.ir.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember

import com.caldato.ir.data.AppState

/**
 * The Browse section: a stack of [BrowseRoute]s starting at [rootRoute]. Each page gets a [Nav]
 * that pushes a route, and goes back only where there is a page below it.
 */
@Composable
fun BrowseNavigator(state: AppState, rootRoute: BrowseRoute, insets: BrowseInsets, onOpenAccount: () -> Unit) {
    // Keyed on rootRoute: a new root throws away the whole stack.
    val stack = remember(rootRoute) { mutableStateListOf(rootRoute) }
    val depth = stack.size
    // Pops the top page. It is offered only when depth > 1, so the root page is never removed.
    val back = { stack.removeAt(stack.lastIndex); Unit }
    // Rebuilt whenever the depth changes, so the back chevron shows or hides with it.
    val nav = remember(stack, depth) { Nav(open = { stack.add(it) }, back = if (depth > 1) back else null) }
    PlatformBackHandler(depth > 1, back)
    // Keyed on the depth and route, so a page pushed again starts with fresh state.
    key(depth, stack.last()) {
        when (val route = stack.last()) {
            BrowseRoute.Home -> HomePage(state, nav, insets, onOpenAccount)
            BrowseRoute.Artists -> ArtistsPage(state, nav, insets)
            is BrowseRoute.ArtistPage -> ArtistPage(state, route, nav, insets)
            BrowseRoute.Albums -> AlbumsPage(state, nav, insets)
            is BrowseRoute.AlbumPage -> AlbumPage(state, route, nav, insets)
            BrowseRoute.Playlists -> PlaylistsPage(state, nav, insets)
            is BrowseRoute.PlaylistPage -> PlaylistPage(state, route, nav, insets)
            is BrowseRoute.UserPlaylistPage -> UserPlaylistPage(state, route, nav, insets)
            BrowseRoute.Duplicates -> DuplicatesPage(state, nav, insets)
        }
    }
}
