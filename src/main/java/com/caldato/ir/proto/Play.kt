/*
 * Serializes a play record as seven protobuf fields with fixed ProtoNumbers.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Defaults let decoding succeed when fields are absent, yielding empty strings, zero or false.
 */
@Serializable
data class Play(
    @ProtoNumber(1) val clientPlayId: String = "",
    @ProtoNumber(2) val audioId: Long = 0L,
    @ProtoNumber(3) val startedAt: Long = 0L,
    @ProtoNumber(4) val listenedMs: Long = 0L,
    @ProtoNumber(5) val durationMs: Long = 0L,
    @ProtoNumber(6) val completed: Boolean = false,
    @ProtoNumber(7) val platform: String = "",
)
