package com.caldato.ir.proto

import kotlinx.serialization.Serializable

/** Empty response body. */
@Serializable
public class RegisterPushTokenResponse
