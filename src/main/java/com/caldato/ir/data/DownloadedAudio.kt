package com.caldato.ir.data

import kotlinx.serialization.Serializable

/** One offline download record. */
@Serializable
data class DownloadedAudio(
    val audioId: Long,
    val title: String,
    val performer: String,
    val fileName: String,
    val mimeType: String,
    val duration: Long,
    val fileSize: Long,
    val hasThumbnail: Boolean,
    val downloadedAt: Long,
)
