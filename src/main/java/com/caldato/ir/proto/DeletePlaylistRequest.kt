/*
 * Protobuf request naming a playlist by Long id at field 1, 0 when missing.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class DeletePlaylistRequest(
    @ProtoNumber(1) val playlistId: Long = 0,
)
