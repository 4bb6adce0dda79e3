/*
 * Enumerates three pages, each paired with its display title text.
 */
package com.caldato.ir.ui

enum class AccountPage(val title: String) {
    Main("Account"),
    Storage("Storage"),
    DataUsage("Data Usage"),
}
