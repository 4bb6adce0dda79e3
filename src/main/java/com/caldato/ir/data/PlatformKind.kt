package com.caldato.ir.data

/** Which concrete client platform this app build runs as. */
enum class PlatformKind { Android, Desktop, Web }
