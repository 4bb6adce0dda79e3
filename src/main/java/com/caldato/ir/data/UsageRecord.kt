package com.caldato.ir.data

import kotlinx.serialization.Serializable

/**
 * One aggregated row in a month, bucketed by `(month, kind, network, audioId)`.
 * [artist]/[title] describe the track identified by [audioId] and default to empty.
 */
@Serializable
data class UsageRecord(
    val month: String,
    val kind: UsageKind,
    val network: NetworkKind = NetworkKind.Unknown,
    val audioId: Long = 0L,
    val artist: String = "",
    val title: String = "",
    val bytes: Long = 0L
) {
    /** True when `this` and [o] aggregate into the same usage bucket. */
    internal fun sameBucket(o: UsageRecord): Boolean =
        month == o.month && kind == o.kind &&
            network == o.network && audioId == o.audioId
}
