/*
 * Protobuf message with per-track play stats and total listened milliseconds; absent fields decode
 * as an empty list or zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class GetMyPlayStatsResponse(
    @ProtoNumber(1) val stats: List<TrackPlayStats> = emptyList(),
    @ProtoNumber(2) val totalListenedMs: Long = 0,
)
