/*
 * Holds an artist record encoded with kotlinx protobuf; defaults let absent fields decode as zero,
 * empty string or empty list.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Values on the wire are matched by ProtoNumber, so renumbering a field breaks decoding of earlier
 * encoded data.
 */
@Serializable
data class Artist(
    @ProtoNumber(1) val id: Long = 0L,
    @ProtoNumber(2) val name: String = "",
    @ProtoNumber(3) val aliases: List<String> = emptyList(),
    @ProtoNumber(4) val musicbrainzId: String = "",
    @ProtoNumber(5) val trackCount: Long = 0L,
    @ProtoNumber(6) val albumCount: Long = 0L,
    @ProtoNumber(7) val firstAddedAt: Long = 0L,
    @ProtoNumber(8) val lastAddedAt: Long = 0L,
    @ProtoNumber(9) val coverAudioId: Long = 0L,
)
