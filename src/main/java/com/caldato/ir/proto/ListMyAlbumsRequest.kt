/*
 * Describes a protobuf-encoded album listing request with a text query, artist and year filters, a
 * sort code, and limit/offset paging.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The ProtoNumber values are the wire tags, so changing one breaks decoding of messages encoded
 * with the old numbers.
 */
@Serializable
data class ListMyAlbumsRequest(
    @ProtoNumber(1) val query: String = "",
    @ProtoNumber(2) val artistId: Long = 0,
    @ProtoNumber(3) val releaseYear: Int = 0,
    @ProtoNumber(4) val sort: Int = 0,
    @ProtoNumber(5) val limit: Long = 0,
    @ProtoNumber(6) val offset: Long = 0,
)
