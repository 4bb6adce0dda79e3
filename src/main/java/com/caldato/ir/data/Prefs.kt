package com.caldato.ir.data

/** Minimal persisted key/value store; a null value clears the key. */
interface Prefs {
    /**
     * Returns null for a key never set or cleared.
     */
    fun get(key: String): String?
    fun set(key: String, value: String?)
}
