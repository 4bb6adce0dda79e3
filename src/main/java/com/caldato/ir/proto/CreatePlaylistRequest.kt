package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoPacked

/**
 * A new playlist's name and description, with the audio ids it starts with, packed.
 */
@Serializable
data class CreatePlaylistRequest(
    @ProtoNumber(1) val name: String = "",
    @ProtoNumber(2) val description: String = "",
    @ProtoNumber(3) @ProtoPacked val audioIds: List<Long> = emptyList(),
)
