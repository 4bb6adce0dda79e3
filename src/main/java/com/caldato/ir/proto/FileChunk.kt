package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * One message of the DownloadAudio stream. The header (index 0, no data) carries the total size,
 * mime type and file name; data chunks carry their bytes and the file offset they start at.
 */
@Serializable
class FileChunk(
    @ProtoNumber(1) val chunkIndex: Int = 0,
    @ProtoNumber(2) val data: ByteArray = ByteArray(0),
    @ProtoNumber(3) val offset: Long = 0L,
    @ProtoNumber(4) val totalSize: Long = 0L,
    @ProtoNumber(5) val mimeType: String = "",
    @ProtoNumber(6) val fileName: String = "",
)
