/*
 * Protobuf request carrying a playlist id and audio ids, with the ids packed into one
 * length-delimited field instead of one tag each.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoPacked

@Serializable
data class PlaylistTracksRequest(
    @ProtoNumber(1) val playlistId: Long = 0,
    @ProtoNumber(2) @ProtoPacked val audioIds: List<Long> = emptyList(),
)
