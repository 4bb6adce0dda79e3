/*
 * Holds the compose_multiplatform drawable, created once on first access.
 */
package com.caldato.ir.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonDrawable0 {
    public val compose_multiplatform: DrawableResource by 
        lazy { init_compose_multiplatform() }
}
