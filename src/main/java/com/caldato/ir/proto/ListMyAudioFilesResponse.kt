package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * A page of [AudioFile]s, the total count and the token for the next page.
 */
@Serializable
data class ListMyAudioFilesResponse(
    @ProtoNumber(1) val audioFiles: List<AudioFile> = emptyList(),
    @ProtoNumber(2) val total: Long = 0L,
    @ProtoNumber(3) val nextPageToken: String = "",
)
