/*
 * Protobuf message carrying one Long audio id as field 1, defaulting to zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetAudioDownloadUrlRequest(
    @ProtoNumber(1) val audioId: Long = 0L
)
