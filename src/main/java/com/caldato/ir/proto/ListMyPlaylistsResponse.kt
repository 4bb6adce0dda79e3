package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Response containing the user's playlists.
 */
@Serializable
data class ListMyPlaylistsResponse(
    @ProtoNumber(1)
    val playlists: List<Playlist> = emptyList(),
)
