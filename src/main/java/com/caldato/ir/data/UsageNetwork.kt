package com.caldato.ir.data

/** A bound network probe for the usage log. */
internal fun PlatformServices.usageNetwork(): () -> NetworkKind = ::network
