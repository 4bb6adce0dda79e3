/*
 * Fetches an artist's profile and track list at the same time and returns them as one pair.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.ArtistProfile
import com.caldato.ir.proto.AudioFile

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the artist's profile and tracks concurrently. */

internal suspend fun loadArtistPage(
    state: AppState,
    route: BrowseRoute.ArtistPage,
): Pair<ArtistProfile, List<AudioFile>> =
    coroutineScope {
        // Both requests start before either is awaited. coroutineScope returns only after both
        // finish, and if one fails the other is cancelled and the error is rethrown.
        val profile = async { state.api.artist(route.id) }
        val tracks = async { state.api.artistTracks(route.id) }
        profile.await() to tracks.await()
    }
