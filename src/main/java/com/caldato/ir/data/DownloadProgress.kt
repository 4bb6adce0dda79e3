package com.caldato.ir.data

import kotlin.ranges.coerceIn

/** Snapshot of an in-flight download. total<=0 means the size is unknown. */
data class DownloadProgress(val received: Long, val total: Long) {
    /**
     * Clamped, so received 150 of total 100 gives 1.0; unknown size gives 0.
     */
    val fraction: Float get() = if (total > 0) (received.toFloat() / total).coerceIn(0f, 1f) else 0f
}
