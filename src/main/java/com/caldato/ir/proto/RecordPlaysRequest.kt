/*
 * Protobuf message with one repeated field, number 1, holding plays; it decodes to an empty list
 * when absent.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RecordPlaysRequest(
    @ProtoNumber(1) val plays: List<Play> = emptyList(),
)
