// Stand-in for the Android-only glass library's effects: the desktop build draws no shaders, so
// each effect is accepted and not drawn; a blur is noted, so drawBackdrop frosts the surface.
package com.kyant.backdrop.effects

import com.kyant.backdrop.BackdropEffectScope

fun BackdropEffectScope.vibrancy() {}

fun BackdropEffectScope.blur(radius: Float) {
    blurRadius = radius
}

fun BackdropEffectScope.lens(refractionHeight: Float, refractionAmount: Float, depthEffect: Boolean = false) {}

fun BackdropEffectScope.colorControls(brightness: Float = 0f, saturation: Float = 1f) {}
