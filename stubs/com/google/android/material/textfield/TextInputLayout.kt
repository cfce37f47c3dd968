// Stand-in for Material's TextInputLayout: a layout holding its end icon (`c.g`).
package com.google.android.material.textfield

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

class TextInputLayout(context: Context) : LinearLayout(context) {
    @JvmField val c = EndLayout(context)

    init { addView(c) }

    /** The end part of the field; `g` is its end-icon button. */
    class EndLayout(context: Context) : FrameLayout(context) {
        @JvmField val g: View = ImageButton(context)

        init { addView(g) }
    }
}
