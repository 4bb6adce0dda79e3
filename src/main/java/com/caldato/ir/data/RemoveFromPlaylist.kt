package com.caldato.ir.data

/** Removes [audioIds] from playlist [id] and applies the playlist the server returns. */
internal suspend fun AppState.removeFromPlaylist(id: Long, audioIds: List<Long>) =
    playlistChanged(api.removeFromPlaylist(id, audioIds))
