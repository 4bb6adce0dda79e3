package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Request to list the user's playlists.
 */
@Serializable
data class ListMyPlaylistsRequest(
    @ProtoNumber(1)
    val audioId: Long = 0,
)
