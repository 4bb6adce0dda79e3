package com.caldato.ir.data

/** Exposes [PlatformServices.nowSeconds] as a `() -> Long` for play history. */
class NowSeconds(private val platform: PlatformServices) : () -> Long {
    /**
     * Reads the platform clock on every call; nothing is cached.
     */
    override fun invoke(): Long = platform.nowSeconds()
}
