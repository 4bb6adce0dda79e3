/*
 * Protobuf message pairing a list of albums with a Long total; fields left out decode as an empty
 * list or zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ListMyAlbumsResponse(
  @ProtoNumber(1) val albums: List<Album> = emptyList(),
  @ProtoNumber(2) val total: Long = 0,
)
