/*
 * Protobuf message carrying image bytes and their MIME type, each defaulting to empty when absent
 * from the encoded input.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
class Thumbnail(
    @ProtoNumber(1) val data: ByteArray = ByteArray(0),
    @ProtoNumber(2) val mimeType: String = "",
)
