/*
 * Protobuf request holding an audio id and offset at fields 1 and 2, each read as 0 when missing.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class DownloadAudioRequest(
    @ProtoNumber(1) val audioId: Long = 0,
    @ProtoNumber(2) val offset: Long = 0,
)
