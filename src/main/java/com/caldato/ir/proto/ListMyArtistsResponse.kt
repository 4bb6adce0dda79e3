/*
 * Defines a protobuf-serializable reply carrying an artist list and a separate total count.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Absent fields decode to their defaults: an empty list and zero.
 */
@Serializable
data class ListMyArtistsResponse(
    @ProtoNumber(1) val artists: List<Artist> = emptyList(),
    @ProtoNumber(2) val total: Long = 0L,
)
