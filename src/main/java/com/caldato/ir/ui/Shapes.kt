package com.caldato.ir.ui

import androidx.compose.ui.unit.dp
import com.kyant.shapes.Capsule
import com.kyant.shapes.RoundedRectangle

/** Rounded shapes shared across the app; [pill] is a full capsule. */
internal object Shapes {
    /**
     * Corner radii grow with element size, from 6.dp for small artwork up to 48.dp for dialogs;
     * pill rounds fully whatever its height.
     */
    val artwork = RoundedRectangle(8.dp)
    val artworkSmall = RoundedRectangle(6.dp)
    val artworkLarge = RoundedRectangle(14.dp)
    val card = RoundedRectangle(24.dp)
    val field = RoundedRectangle(14.dp)
    val toggle = RoundedRectangle(12.dp)
    val sheet = RoundedRectangle(44.dp)
    val header = RoundedRectangle(28.dp)
    val dialog = RoundedRectangle(48.dp)
    val pill = Capsule()
}
