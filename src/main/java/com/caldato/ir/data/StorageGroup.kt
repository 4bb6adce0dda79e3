package com.caldato.ir.data

/** A section of storage items with their summed byte size. */
data class StorageGroup(
    val key: String,
    val label: String,
    val items: List<StorageItem>,
) {
    /**
     * Computed once at construction; an empty group sums to 0.
     */
    val bytes: Long = items.sumOf { it.bytes }
}
