/*
 * Protobuf message pairing a year with a Long count; missing fields decode as zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class YearCount(
    @ProtoNumber(1) val year: Int = 0,
    @ProtoNumber(2) val count: Long = 0,
)
