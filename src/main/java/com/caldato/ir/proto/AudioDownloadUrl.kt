/*
 * Describes an audio download link in protobuf form: its URL, expiry, size, MIME type and file
 * name.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Every field has a default, so a message that omits any field still decodes.
 */
@Serializable
data class AudioDownloadUrl(
    @ProtoNumber(1) val url: String = "",
    @ProtoNumber(2) val expiresAt: Long = 0,
    @ProtoNumber(3) val size: Long = 0,
    @ProtoNumber(4) val mimeType: String = "",
    @ProtoNumber(5) val fileName: String = "",
)
