package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Lightweight catalog entry: a track title and its track number.
 */
@Serializable
data class CatalogTrack(
    @ProtoNumber(1) val trackNumber: Int = 0,
    @ProtoNumber(2) val title: String = "",
)
