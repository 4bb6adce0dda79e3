// Stand-in for the Android-only glass library's effects: the desktop build draws no shaders, so
// each effect is accepted and leaves the surface as it is.
package com.kyant.backdrop.effects

import com.kyant.backdrop.BackdropEffectScope

fun BackdropEffectScope.vibrancy() {}

fun BackdropEffectScope.blur(radius: Float) {}

fun BackdropEffectScope.lens(refractionHeight: Float, refractionAmount: Float, depthEffect: Boolean = false) {}

fun BackdropEffectScope.colorControls(brightness: Float = 0f, saturation: Float = 1f) {}
