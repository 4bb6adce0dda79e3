/*
 * Protobuf request message holding one artist id as field 1, defaulting to 0.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetMyArtistRequest(
    @ProtoNumber(1) val artistId: Long = 0,
)
