package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Album entity in the proto schema. All fields are non-nullable and
 * default-valued.
 */
@Serializable
data class Album(
    @ProtoNumber(1) val id: Long = 0,
    @ProtoNumber(2) val title: String = "",
    @ProtoNumber(3) val artistId: Long = 0,
    @ProtoNumber(4) val artistName: String = "",
    @ProtoNumber(5) val releaseYear: Int = 0,
    @ProtoNumber(6) val genre: String = "",
    @ProtoNumber(7) val trackCount: Long = 0,
    @ProtoNumber(8) val firstAddedAt: Long = 0,
    @ProtoNumber(9) val lastAddedAt: Long = 0,
    @ProtoNumber(10) val coverAudioId: Long = 0,
)
