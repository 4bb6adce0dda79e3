/*
 * Lists kinds of network connection, each paired with a readable label string.
 */
package com.caldato.ir.data

enum class NetworkKind(val label: String) {
    Unknown("Unknown network"),
    Wifi("Wi-Fi"),
    Mobile("Mobile data"),
    Ethernet("Ethernet"),
}
