package com.caldato.ir.data

/** Where a library song lives: on the device itself, or remote. */
enum class TrackSource { Local, Remote }
