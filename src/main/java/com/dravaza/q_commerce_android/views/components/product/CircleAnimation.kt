/*
 * Animates a CircleView's arc sweep from its angle at construction to a target angle, setting the
 * interpolated value on every frame and requesting layout.
 */
package com.dravaza.q_commerce_android.views.components.product

import android.view.animation.Animation
import android.view.animation.Transformation

class CircleAnimation(circle: CircleView, newAngle: Int) : Animation() {
    private var oldAngle: Float = circle.angle
    private var newAngle: Float = newAngle.toFloat()
    private var circle: CircleView? = circle

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // For example, going from 90 to 270 at interpolatedTime 0.5 gives 180.
        val angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime)

        circle!!.angle = angle
        circle!!.requestLayout()
    }
}
