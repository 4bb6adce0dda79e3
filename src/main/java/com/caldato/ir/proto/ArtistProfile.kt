/*
 * Pairs an optional artist with albums and a singles count for protobuf encoding.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Defaults let missing protobuf fields decode as null, an empty list or zero.
 */
@Serializable data class ArtistProfile(
    @ProtoNumber(1) val artist: Artist? = null,
    @ProtoNumber(2) val albums: List<Album> = emptyList(),
    @ProtoNumber(3) val singlesCount: Long = 0,
)
