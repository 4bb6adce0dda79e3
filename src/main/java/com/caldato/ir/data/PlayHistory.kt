package com.caldato.ir.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Json for the persisted play queue; unknown keys are ignored.
val playQueueJson = Json { ignoreUnknownKeys = true }
/**
 * Shared by encode and decode so the stored format stays the same on both sides.
 */
val playQueueSerializer: KSerializer<List<PendingPlay>> = ListSerializer(PendingPlay.serializer())
