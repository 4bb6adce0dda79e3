/*
 * Shared ProtoBuf instance with encode and decode helpers, offered both as serializer extensions
 * and as two-argument functions.
 */
package com.caldato.ir.proto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Fields equal to their default values are left out when encoding.
 */
val Proto: ProtoBuf = ProtoBuf { encodeDefaults = false }

fun <T> KSerializer<T>.encode(value: T): ByteArray = Proto.encodeToByteArray(this, value)
fun <T> KSerializer<T>.decode(bytes: ByteArray): T = Proto.decodeFromByteArray(this, bytes)

/**
 * Renamed because the extension above compiles to the same JVM signature.
 */
@JvmName("encodeWith")
fun <T> encode(s: KSerializer<T>, v: T): ByteArray = s.encode(v)
@JvmName("decodeWith")
fun <T> decode(s: KSerializer<T>, b: ByteArray): T = s.decode(b)
