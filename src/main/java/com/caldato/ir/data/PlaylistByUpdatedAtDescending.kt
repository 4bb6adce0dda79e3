package com.caldato.ir.data

import com.caldato.ir.proto.Playlist

/** "Most recently changed first" order for playlists. */
val playlistsByUpdatedAtDescending: Comparator<Playlist> = compareByDescending { it.updatedAt }
