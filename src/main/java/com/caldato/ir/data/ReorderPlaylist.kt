package com.caldato.ir.data

/** Saves the new track order of playlist [id] and applies the playlist the server returns. */
internal suspend fun AppState.reorderPlaylist(id: Long, audioIds: List<Long>) =
    playlistChanged(api.reorderPlaylist(id, audioIds))
