package com.caldato.ir.ui

import androidx.compose.ui.unit.dp
import com.kyant.shapes.Capsule
import com.kyant.shapes.RoundedRectangle

/** Rounded shapes shared across the app; [Pill] is a full capsule. */
internal object Shapes {
    /**
     * Corner radii grow with element size, from 6.dp for small artwork up to 48.dp for dialogs;
     * Pill rounds fully whatever its height.
     */
    val Artwork = RoundedRectangle(8.dp)
    val ArtworkSmall = RoundedRectangle(6.dp)
    val ArtworkLarge = RoundedRectangle(14.dp)
    val Card = RoundedRectangle(24.dp)
    val Field = RoundedRectangle(14.dp)
    val Toggle = RoundedRectangle(12.dp)
    val Sheet = RoundedRectangle(44.dp)
    val Header = RoundedRectangle(28.dp)
    val Dialog = RoundedRectangle(48.dp)
    val Pill = Capsule()
}
