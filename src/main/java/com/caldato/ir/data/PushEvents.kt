package com.caldato.ir.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hub for push events: `onToken` records the delivered push token; `onPush` signals a
 * `library_added` message so observers can refresh.
 */
object PushEvents {
    /**
     * Null until the first token arrives; a later token replaces the earlier one.
     */
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    /**
     * Extra buffer of one lets tryEmit succeed without a suspended collector; if a signal is
     * already buffered and unconsumed, a further one is dropped.
     */
    private val _libraryChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits when a push with `type` = `library_added` arrives. */
    val libraryChanged: SharedFlow<Unit> = _libraryChanged.asSharedFlow()

    fun onToken(token: String) {
        _token.value = token
    }

    fun onPush(data: Map<String, String>) {
        // Other push types are ignored; tryEmit never suspends, so this is callable from a
        // non-coroutine push callback.
        if (data["type"] == "library_added") _libraryChanged.tryEmit(Unit)
    }
}
