/*
 * Protobuf message with one Long under field number 1, which decodes to zero when absent.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RecordPlaysResponse(
    @ProtoNumber(1) val accepted: Long = 0,
)
