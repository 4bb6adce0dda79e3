package com.caldato.ir.data

/** Refetches the playlist list and stores it. */
internal suspend fun AppState.refreshPlaylists() = savePlaylists(api.playlists())
