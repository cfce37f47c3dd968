// Stand-in for Material's TextInputLayout: a layout holding its end icon (`endLayout.endIconView`).
package com.google.android.material.textfield

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

class TextInputLayout(context: Context) : LinearLayout(context) {
    @JvmField val endLayout = EndLayout(context)

    init { addView(endLayout) }

    /** The end part of the field, holding its end-icon button. */
    class EndLayout(context: Context) : FrameLayout(context) {
        @JvmField val endIconView: View = ImageButton(context)

        init { addView(endIconView) }
    }
}
