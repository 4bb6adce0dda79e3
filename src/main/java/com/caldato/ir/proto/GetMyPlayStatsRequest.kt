/*
 * Protobuf request listing audio ids in field 1, packed as one length-delimited run of varints,
 * empty by default.
 */
package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoPacked

@Serializable
data class GetMyPlayStatsRequest(
    @ProtoNumber(1) @ProtoPacked val audioIds: List<Long> = emptyList(),
)
