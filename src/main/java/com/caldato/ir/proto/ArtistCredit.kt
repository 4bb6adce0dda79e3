/*
 * Holds one artist credit as a protobuf message, where absent fields decode to zero or empty
 * strings.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ArtistCredit(
    @ProtoNumber(1) val artistId: Long = 0,
    @ProtoNumber(2) val name: String = "",
    @ProtoNumber(3) val role: String = ""
)
