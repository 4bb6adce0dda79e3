package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * A playlist the server builds from the library; [id] is a string key such as "recent".
 */
@Serializable
data class SmartPlaylist(
    @ProtoNumber(1) val id: String = "",
    @ProtoNumber(2) val title: String = "",
    @ProtoNumber(3) val description: String = "",
    @ProtoNumber(4) val trackCount: Long = 0L,
    @ProtoNumber(5) val coverAudioId: Long = 0L,
)
