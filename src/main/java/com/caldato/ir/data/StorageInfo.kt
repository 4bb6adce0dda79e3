package com.caldato.ir.data

/**
 * On-disk storage breakdown. Bytes are [Long]. `free` is null where the platform can't
 * report free space.
 */
data class StorageInfo(
    val downloads: Long = 0,
    val artwork: Long = 0,
    val partial: Long = 0,
    val appData: Long = 0,
    val free: Long? = null,
) {
    /** Total used = downloads + artwork + partial + appData. */
    val total: Long get() = downloads + artwork + partial + appData
}
