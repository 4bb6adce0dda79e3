/*
 * Pairs the primary and featured name lists in a protobuf message, where missing lists decode as
 * empty.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ArtistNames(
    @ProtoNumber(1) val primary: List<String> = emptyList(),
    @ProtoNumber(2) val featured: List<String> = emptyList()
)
