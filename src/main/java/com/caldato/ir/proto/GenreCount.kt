/*
 * Protobuf message pairing a genre name (field 1) with its count (field 2).
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GenreCount(
    @ProtoNumber(1) val genre: String = "",
    @ProtoNumber(2) val count: Long = 0L
)
