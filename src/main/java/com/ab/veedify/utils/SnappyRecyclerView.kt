/*
 * Centres one item at a time in a horizontal list: instead of the default momentum scroll, flings
 * and the end of any scroll become one smooth scroll that centres either the first or the last
 * visible item. fling and onScrollStateChanged repeat the same geometry, measuring item edges
 * against the display width, and both need a LinearLayoutManager with laid-out visible items, or
 * they bail out through a catch. An optional listener is told the target position after
 * scrollToPosition, and -1 after each settle, where no position is computed.
 */
package com.ab.veedify.utils

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SnappyRecyclerView : RecyclerView {
          interface OnPageChangeListener {
                    fun onChange(position: Int)
          }

          /**
           * Set or cleared through the accessor pair, and called on settle and on
           * scrollToPosition.
           */
          private var onPageChangeListener: OnPageChangeListener? = null

          constructor(context: Context) : super(context) {}

          constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

          constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

          /**
           * Does not call super, so the normal fling momentum never runs and only the snap scroll
           * happens. Example with a 1080 px display and 900 px items: start is 90 and end is 990,
           * the edges of a centred item; if the first item's right edge is 600 and the last item's
           * left is 620, left exceeds 540, so it scrolls by -390 and the first item's right edge
           * lands at 990.
           */
          override fun fling(velocityX: Int, velocityY: Int): Boolean {
                    try {
                              val layoutManager = layoutManager as LinearLayoutManager
                              val viewWidth = Resources.getSystem().displayMetrics.widthPixels
                              // The cast and the !! throw when another layout manager is set or
                              // nothing is laid out; the catch then returns false without
                              // scrolling.
                              val lastItemView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())!!
                              val firstItemView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())!!
                              val start = (viewWidth - lastItemView.width) / 2
                              val end = (viewWidth - firstItemView.width) / 2 + firstItemView.width
                              val left = lastItemView.left
                              val right = firstItemView.right

                              // a slow fling snaps to whichever item covers the screen centre
                              if (Math.abs(velocityX) < 1000) {
                                        // The last item starts right of centre, so the first item
                                        // holds the centre and is scrolled back into place; the
                                        // next branch is the mirror case that centres the last
                                        // item.
                                        if (left > viewWidth / 2) {
                                                  smoothScrollBy(-(end - right), 0)
                                        } else if (right < viewWidth / 2) {
                                                  smoothScrollBy(left - start, 0)
                                        } else {
                                                  // The centre falls in the gap between the two items'
                                                  // edges, so the fling direction decides: positive
                                                  // velocity centres the last item, otherwise the
                                                  // first.
                                                  if (velocityX > 0) smoothScrollBy(-(end - right), 0) else
                                                            smoothScrollBy(left - start, 0)
                                        }
                              } else {
                                        // A fast fling always moves one item in its direction,
                                        // wherever the centre currently lies.
                                        if (velocityX > 0) smoothScrollBy(left - start, 0) else smoothScrollBy(-(end - right), 0)
                              }
                              // Returning true marks the fling as consumed.
                              return true
                    } catch (e: Exception) {
                              e.printStackTrace()
                    }

                    return false
          }

          override fun onScrollStateChanged(state: Int) {
                    super.onScrollStateChanged(state)
                    // Re-snaps after any scroll comes to rest, including drags with no fling;
                    // unlike fling there is no tie-break, so when the centre lies between the two
                    // items nothing moves.
                    if (state == RecyclerView.SCROLL_STATE_IDLE) {
                              try {
                                        val layoutManager = layoutManager as LinearLayoutManager
                                        val viewWidth = Resources.getSystem().displayMetrics.widthPixels
                                        val lastItemView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())!!
                                        val firstItemView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition())!!
                                        val start = (viewWidth - lastItemView.width) / 2
                                        val end = (viewWidth - firstItemView.width) / 2 + firstItemView.width
                                        val left = lastItemView.left
                                        val right = firstItemView.right
                                        if (left > viewWidth / 2) {
                                                  smoothScrollBy(-(end - right), 0)
                                        } else if (right < viewWidth / 2) {
                                                  smoothScrollBy(left - start, 0)
                                        }
                                        // Sends -1 rather than a position, after any snap scroll
                                        // has started; that scroll may end in another idle state
                                        // and call this again.
                                        onPageChangeListener?.onChange(-1)
                              } catch (e: Exception) {
                              }

                    }
          }

          fun getOnPageChangeListener(): OnPageChangeListener? {
                    return onPageChangeListener
          }

          fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener?) {
                    this.onPageChangeListener = onPageChangeListener
          }

          override fun scrollToPosition(position: Int) {
                    super.scrollToPosition(position)
                    // Sends the requested position right after the jump, unlike the settle path,
                    // which sends -1.
                    onPageChangeListener?.onChange(position)
          }
}
