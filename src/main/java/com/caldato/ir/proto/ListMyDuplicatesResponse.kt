package com.caldato.ir.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** The caller's duplicate groups. */
@Serializable
data class ListMyDuplicatesResponse(
    @ProtoNumber(1) val groups: List<DuplicateGroup> = emptyList(),
)
