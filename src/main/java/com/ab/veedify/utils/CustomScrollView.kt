/*
 * A flag read by both touch overrides decides whether the ScrollView takes part in touch handling.
 */
package com.ab.veedify.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/** A ScrollView whose scrolling can be switched off, leaving touches to its children. */
class CustomScrollView : ScrollView {
    private var enableScrolling = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setEnableScrolling(enabled: Boolean) {
        enableScrolling = enabled
    }

    /**
     * While disabled, the view never intercepts, so children receive every gesture, and super is
     * not called.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        enableScrolling && super.onInterceptTouchEvent(ev)

    /**
     * Returning false while disabled leaves touches that reach this view unconsumed, so it does
     * not scroll.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        enableScrolling && super.onTouchEvent(ev)
}
