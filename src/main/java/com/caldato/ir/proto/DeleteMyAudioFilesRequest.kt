package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoPacked

/**
 * The audio ids to delete from the library, packed into field 1.
 */
@Serializable
data class DeleteMyAudioFilesRequest(
    @ProtoNumber(1) @ProtoPacked val audioIds: List<Long> = emptyList(),
)
