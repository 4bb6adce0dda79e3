package com.caldato.ir.data

/** One downloaded song as the Storage page shows it; timestamps in epoch seconds. */
data class StorageItem(
    val audioId: Long,
    val title: String,
    val artist: String,
    val bytes: Long,
    val downloadedAt: Long,
    val addedAt: Long,
    val format: String,
    val inLibrary: Boolean,
)
