/*
 * Protobuf request naming one playlist by its id; an absent field decodes as zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetMyPlaylistRequest(
    @ProtoNumber(1) val playlistId: Long = 0,
)
