/*
 * A product card that lets the user add an item and then raise or lower its quantity, reporting
 * every change through ItemQtyChangeCallback. Each constructor inflates the same layout once, and
 * taps then move the card between two states: the add button (or a quantity badge) and an expanded
 * plus/minus control. currentQty is the shared state: setQuantity seeds it from outside,
 * updateControlQty changes it, and collapseQtyControl reads it to choose what to show once the
 * control closes. The control closes by itself through a Handler-posted Runnable that each
 * interaction pushes back by two seconds. setProductNumber must be called before a quantity change
 * reaches a registered callback.
 */
package com.dravaza.q_commerce_android.views.components.product

import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.network.ApiService

class ProductItemView : ConstraintLayout {
    private val qCommerceApi: ApiService by lazy {
        ApiService(context)
    }

    private lateinit var productImg: ImageView

    private lateinit var addProductBtn: ImageButton
    private lateinit var addProductTextFrame: FrameLayout
    private lateinit var currentQtyText: TextView
    private lateinit var priceText: TextView
    private lateinit var orgPriceText: TextView
    private lateinit var descText: TextView

    private lateinit var addAnimateCircle: CircleView
    private lateinit var addBtnFrame: FrameLayout
    private lateinit var controlQtyFrame: FrameLayout
    private lateinit var plusQtyButton: ImageButton
    private lateinit var minusQtyButton: ImageButton
    private lateinit var ctrlQtyText: TextView

    /**
     * Starts at zero; updateControlQty never lets it go below zero.
     */
    private var currentQty = 0
    /**
     * Read only when mCallback is set, because the safe call skips evaluating the arguments on
     * null; an unset value then throws UninitializedPropertyAccessException.
     */
    private lateinit var productNumber: String

    private var mCallback: ItemQtyChangeCallback? = null

    private val mHandlerCollapse = Handler()
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending collapse.
     */
    private val runCollapse: Runnable = Runnable {
        collapseQtyControl()
    }
    /**
     * 2 * 1000 gives 2000 ms of inactivity before the control collapses.
     */
    private val DELAY_COLLAPSE_MILLIS: Long = 2 * 1000 // ms

    fun setCallback(callback: ItemQtyChangeCallback?) {
        mCallback = callback
    }

    interface ItemQtyChangeCallback {
        /**
         * state is ITEM_QTY_PLUS or ITEM_QTY_MINUS, and currentQty is the value after the change.
         */
        fun change(state: Int, currentQty: Int, productNo: String)
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        initView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        initView()
    }

    private fun initView() {
        // Passing this as root attaches the inflated layout to this view, so the findViewById
        // lookups below search it.
        val root = inflate(context, R.layout.comp_product_item, this)

        // Constraint Layout
        productImg = root.findViewById(R.id.img_product)

        addProductBtn = root.findViewById(R.id.btn_add)
        addProductTextFrame = root.findViewById(R.id.frame_add_text)
        currentQtyText = root.findViewById(R.id.txt_current_qty)
        priceText = root.findViewById(R.id.txt_price)
        orgPriceText = root.findViewById(R.id.txt_org_price)
        // Draws the original price struck through.
        orgPriceText.paintFlags = (orgPriceText.paintFlags + Paint.STRIKE_THRU_TEXT_FLAG)
        descText = root.findViewById(R.id.txt_product_desc)

        addAnimateCircle = root.findViewById(R.id.circle_add_animation)
        addBtnFrame = root.findViewById(R.id.frame_addBtn)
        controlQtyFrame = root.findViewById(R.id.frame_ctrl_qty)
        plusQtyButton = root.findViewById(R.id.btn_qty_plus)
        minusQtyButton = root.findViewById(R.id.btn_qty_minus)
        ctrlQtyText = root.findViewById(R.id.txt_ctrl_qty)

        ctrlQtyText.text = String.format("%s", currentQty)

        // Tapping the open control itself restarts the collapse timer, keeping it open.
        controlQtyFrame.setOnClickListener { handleCollapseAction() }

        // The add button raises the count from the empty state, while the badge frame only reopens
        // the control without changing the count.
        addProductBtn.setOnClickListener { addFirstQtyAnimation() }
        addProductTextFrame.setOnClickListener {
            openQtyControl()
        }

        // The timer is restarted before the count changes, so repeated taps keep the control open.
        plusQtyButton.setOnClickListener {
            handleCollapseAction()
            updateControlQty(true)
        }
        minusQtyButton.setOnClickListener {
            handleCollapseAction()
            updateControlQty(false)
        }
    }

    fun setProductNumber(productNo: String) {
        productNumber = productNo
    }

    /**
     * Sets the count without firing the callback; zero shows the add button, and any other value
     * shows the badge and the control text.
     */
    fun setQuantity(quantity: Int) {
        // Update current Qty
        currentQty = quantity

        if (currentQty != 0) {
            addProductBtn.visibility = View.GONE
            addProductTextFrame.visibility = View.VISIBLE
            currentQtyText.text = String.format("%d", currentQty)
            ctrlQtyText.text = String.format("%s", currentQty)

            // At exactly one the minus button shows icon_del, since the next minus takes the count
            // to zero.
            if (currentQty == 1) {
                minusQtyButton.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_del, null)
            } else {
                minusQtyButton.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_minus, null)
            }
        } else {
            addProductBtn.visibility = View.VISIBLE
            addProductTextFrame.visibility = View.GONE
        }
    }

    /**
     * Plus always increments; minus does nothing at zero. Example: from 2, minus gives 1, sets
     * icon_del, updates the text and reports (ITEM_QTY_MINUS, 1).
     */
    private fun updateControlQty(isPlus: Boolean) {
        if (isPlus) {
            currentQty++
        } else if (currentQty != 0) {
            currentQty--
        }

        // state: 1: plus, 2: minus
        if (currentQty == 1) {
            minusQtyButton.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_del, null)
        } else if (currentQty == 0) {
            minusQtyButton.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_del, null)

            // Cancels the pending collapse so it does not run a second time two seconds after this
            // immediate one.
            mHandlerCollapse.removeCallbacks(runCollapse)
            collapseQtyControl()

            // Returns before the text update, so ctrlQtyText keeps its old value while the control
            // fades out.
            mCallback?.change(ITEM_QTY_MINUS, currentQty, productNumber)
            return
        } else {
            minusQtyButton.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_minus, null)
        }

        ctrlQtyText.text = String.format("%s", currentQty)
        mCallback?.change(if (isPlus) ITEM_QTY_PLUS else ITEM_QTY_MINUS, currentQty, productNumber)
    }

    private fun addFirstQtyAnimation() {
        // The circle animation runs for 100 ms; the reveal starts only after it ends.
        val anim = CircleAnimation(addAnimateCircle, 330)

        anim.duration = 100
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animate: Animation) {}
            override fun onAnimationEnd(animate: Animation) {
                // Posting runs the swap on the view's message queue after the animation callback
                // has returned.
                this@ProductItemView.post {
                    addProductBtn.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_tick, null)

                    addAnimateCircle.angle = 0f
                    addAnimateCircle.requestLayout()

                    // addBtn animation
                    addBtnFrame.animate().duration = 300
                    // animate() hands back the same ViewPropertyAnimator on every call, so the
                    // duration, target alpha and end action all set up one animation, which
                    // start() then runs.
                    addBtnFrame.animate().alpha(0f)
                    addBtnFrame.animate().withEndAction {
                        addBtnFrame.visibility = View.GONE
                        addProductBtn.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_plus, null)
                    }


                    addBtnFrame.animate().start()

                    // controlQty animation
                    controlQtyFrame.alpha = 0f
                    controlQtyFrame.visibility = View.VISIBLE
                    controlQtyFrame.animate().alpha(1f)
                    controlQtyFrame.animate().duration = 300


                    // The two-second countdown begins only once the control has fully faded in.
                    controlQtyFrame.animate().withEndAction {
                        handleCollapseAction()
                    }

                    controlQtyFrame.animate().start()
                }
            }

            override fun onAnimationRepeat(animate: Animation) {}
        })
        // The count is raised right away, so the callback fires while the circle is still
        // animating.
        addAnimateCircle.startAnimation(anim)

        // Update Qty
        updateControlQty(true)
    }

    /**
     * Runs the same reveal as the end of addFirstQtyAnimation, but skips the circle animation and
     * leaves the count unchanged.
     */
    private fun openQtyControl() {
        addProductBtn.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_tick, null)

        addAnimateCircle.angle = 0f
        addAnimateCircle.requestLayout()

        // addBtn animation
        addBtnFrame.animate().duration = 300
        addBtnFrame.animate().alpha(0f)
        addBtnFrame.animate().withEndAction {
            addBtnFrame.visibility = View.GONE
            addProductBtn.background = ResourcesCompat.getDrawable(resources, R.mipmap.icon_plus, null)
        }

        addBtnFrame.animate().start()

        // controlQty animation
        controlQtyFrame.alpha = 0f
        controlQtyFrame.visibility = View.VISIBLE
        controlQtyFrame.animate().alpha(1f)
        controlQtyFrame.animate().duration = 300


        controlQtyFrame.animate().withEndAction {
            handleCollapseAction()
        }

        controlQtyFrame.animate().start()
    }

    /**
     * Removing before posting leaves at most one pending collapse, always due 2000 ms after the
     * latest call.
     */
    private fun handleCollapseAction() {
        mHandlerCollapse.removeCallbacks(runCollapse)
        mHandlerCollapse.postDelayed(runCollapse, DELAY_COLLAPSE_MILLIS)
    }

    /**
     * Fades the control out and fades addBtnFrame back in, showing the badge for a nonzero count
     * (for example "3") or the add button for zero.
     */
    private fun collapseQtyControl() {
        controlQtyFrame.animate().alpha(0f)
        controlQtyFrame.animate().duration = 300

        controlQtyFrame.animate().withEndAction {
            controlQtyFrame.alpha = 0f
            controlQtyFrame.visibility = View.GONE
        }

        controlQtyFrame.animate().start()

        if (currentQty != 0) {
            addProductBtn.visibility = View.GONE
            addProductTextFrame.visibility = View.VISIBLE
            currentQtyText.text = String.format("%d", currentQty)
        } else {
            addProductBtn.visibility = View.VISIBLE
            addProductTextFrame.visibility = View.GONE
        }

        addBtnFrame.alpha = 0f
        addBtnFrame.visibility = View.VISIBLE
        addBtnFrame.animate().duration = 300
        addBtnFrame.animate().alpha(1f)

        addBtnFrame.animate().start()
    }

    companion object {
        /**
         * Values passed as state to ItemQtyChangeCallback.change.
         */
        const val ITEM_QTY_PLUS = 1
        const val ITEM_QTY_MINUS = 2
    }
}
