/*
 * Protobuf message carrying one Long count at field 1, read as 0 when missing.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class DeleteMyAudioFilesResponse(
    @ProtoNumber(1) val deletedCount: Long = 0,
)
