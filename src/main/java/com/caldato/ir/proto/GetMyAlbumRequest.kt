/*
 * Protobuf request message holding one album id as field 1, defaulting to 0.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetMyAlbumRequest(
    @ProtoNumber(1) val albumId: Long = 0,
)
