package com.caldato.ir.data

import kotlinx.serialization.Serializable

/** A locally recorded play. */
@Serializable
data class PendingPlay(
    val id: String,
    val userId: Long,
    val audioId: Long,
    val startedAt: Long,
    val listenedMs: Long,
    val durationMs: Long,
    val completed: Boolean,
)
