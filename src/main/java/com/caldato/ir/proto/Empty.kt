package com.caldato.ir.proto

import kotlinx.serialization.Serializable

/** A message with no fields; encodes to zero bytes. */
@Serializable
class Empty
