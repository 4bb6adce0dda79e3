/*
 * Protobuf message of play statistics for one audioId: play and completion counts, listened
 * milliseconds and a last-played value, each Long defaulting to zero when absent.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TrackPlayStats(
    @ProtoNumber(1) val audioId: Long = 0L,
    @ProtoNumber(2) val playCount: Long = 0L,
    @ProtoNumber(3) val listenedMs: Long = 0L,
    @ProtoNumber(4) val completedCount: Long = 0L,
    @ProtoNumber(5) val lastPlayedAt: Long = 0L,
)
