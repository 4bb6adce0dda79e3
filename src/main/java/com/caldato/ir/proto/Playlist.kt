package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoPacked

/**
 * A user playlist; [audioIds] holds its tracks in order. Timestamps are epoch seconds.
 */
@Serializable
data class Playlist(
    @ProtoNumber(1) val id: Long = 0L,
    @ProtoNumber(2) val name: String = "",
    @ProtoNumber(3) val description: String = "",
    @ProtoNumber(4) val trackCount: Long = 0L,
    @ProtoNumber(5) val coverAudioId: Long = 0L,
    @ProtoNumber(6) val createdAt: Long = 0L,
    @ProtoNumber(7) val updatedAt: Long = 0L,
    @ProtoNumber(8) @ProtoPacked val audioIds: List<Long> = emptyList(),
)
