/*
 * Protobuf request carrying a query string, an Int sort code, and a Long limit and offset; fields
 * left out decode as an empty string or zero.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ListMyArtistsRequest(
  @ProtoNumber(1) val query: String = "",
  @ProtoNumber(2) val sort: Int = 0,
  @ProtoNumber(3) val limit: Long = 0,
  @ProtoNumber(4) val offset: Long = 0,
)
