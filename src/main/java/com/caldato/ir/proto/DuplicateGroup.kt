package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Library files that look like the same song, under the key they share.
 */
@Serializable
data class DuplicateGroup(
    @ProtoNumber(1) val key: String = "",
    @ProtoNumber(2) val files: List<AudioFile> = emptyList(),
)
