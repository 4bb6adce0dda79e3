package com.caldato.ir.data

/** The app's colour scheme: follow the system, or force light or dark. */
enum class ThemeMode { System, Light, Dark }
