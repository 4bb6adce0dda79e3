package com.caldato.ir.data

/** A bound clock for the usage log. */
internal fun PlatformServices.usageNowSeconds(): () -> Long = ::nowSeconds
