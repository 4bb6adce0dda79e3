package com.caldato.ir.ui.glass

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// Any pointer press requests dismissal. Watches the Main pass, and any press
// it sees is consumed.
internal suspend fun AwaitPointerEventScope.dismissOnPress(menus: Menus) {
    while (true) {
        val e = awaitPointerEvent()
        if (e.type == PointerEventType.Press) {
            // Consumed before dismissing, so handlers that check consumption ignore the press that
            // closed the menu.
            e.changes.forEach { it.consume() }
            menus.dismiss()
        }
    }
}
