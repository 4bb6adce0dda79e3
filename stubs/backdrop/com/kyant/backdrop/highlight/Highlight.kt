// Stand-in for the Android-only glass library's edge highlight: accepted, not drawn.
package com.kyant.backdrop.highlight

class Highlight private constructor() {
    companion object {
        val plain = Highlight()
    }
}
