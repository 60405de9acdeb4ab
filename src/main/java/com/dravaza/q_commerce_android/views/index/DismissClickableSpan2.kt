package com.dravaza.q_commerce_android.views.index

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.skydoves.balloon.Balloon
import kotlin.jvm.internal.Ref

/**
 * The ObjectRef lets the span exist before the Balloon is assigned.
 */
class DismissClickableSpan2(
    private val ballon: Ref.ObjectRef<Balloon>,
    private val fragment: IndexFragment
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The Balloon is read at click time. This throws if it is still unset.
        ballon!!.element!!.dismiss()
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        // Keeps the base link styling but forces black text.
        textPaint.color = fragment.resources.getColor(
            android.R.color.black
        )
        textPaint.clearShadowLayer()
    }
}
