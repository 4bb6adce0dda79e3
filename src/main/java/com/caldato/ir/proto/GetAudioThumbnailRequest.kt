/*
 * Protobuf message with a single Long audio id in field 1.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetAudioThumbnailRequest(
    @ProtoNumber(1) val audioId: Long = 0L
)
