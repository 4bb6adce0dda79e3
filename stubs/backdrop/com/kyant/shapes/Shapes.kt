// Stand-in for the Android-only shapes library (com.kyant.shapes): plain Compose rounded shapes.
package com.kyant.shapes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

class Capsule : Shape by RoundedCornerShape(50)

class RoundedRectangle(cornerRadius: Dp) : Shape by RoundedCornerShape(cornerRadius)
