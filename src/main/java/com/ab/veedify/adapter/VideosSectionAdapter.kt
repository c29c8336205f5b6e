/*
 * Holds the selection state for a video grid and feeds its videos in as a single VideoSection.
 * setVideos rebuilds the section, allVideos and the total count. VideoSection binds read selection
 * and selectedVideos and call videoSelect when a row is tapped. Every change to selection is
 * forwarded to whichever of three fragment types owns the adapter, and updateText reports the
 * selected count and size back to that fragment. When no purchase exists and canSelectFivePlus is
 * false, growing the selection past five shows a WatchAdDialog whose callback sets the flag.
 */
package com.ab.veedify.adapter

import androidx.fragment.app.Fragment

import com.ab.veedify.R
import com.ab.veedify.ads.WatchAdDialog
import com.ab.veedify.database.entities.Video
import com.ab.veedify.fragments.albums.AlbumsVideosFragment
import com.ab.veedify.fragments.compressed.CompressedVideosFragment
import com.ab.veedify.fragments.original.OriginalVideosFragment
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.MemoryStatus

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class VideosSectionAdapter(
    private val fragment: Fragment,
    private val selectable: Boolean = true,
    private val isCompressed: Boolean = false
) :
    SectionedRecyclerViewAdapter() {
    /**
     * This is the size of the list given to the last setVideos call. The select-all methods
     * compare against it to toggle between all and none.
     */
    private var totalVideosCount = 0

    /**
     * When selectable is false, every assignment is dropped, so the adapter never enters selection
     * mode. A fragment of any other type gets no callback.
     */
    var selection = false
        set(value) {
            if (!selectable) return
            field = value
            when (fragment) {
                is OriginalVideosFragment -> {
                    fragment.onSelection(value)
                }

                is AlbumsVideosFragment -> {
                    fragment.onSelection(value)

                }

                is CompressedVideosFragment -> {
                    fragment.onSelection(value)
                }
            }

        }
    val selectedVideos = ArrayList<Video>()

    /**
     * This is rebuilt by setVideos as all section lists concatenated in section order, so it
     * follows the newest-first sort.
     */
    var allVideos: ArrayList<Video>? = ArrayList()

    var canSelectFivePlus = true
    private var mySections: ArrayList<VideoSection> = ArrayList()

    /**
     * Sums compressedSize or originalSize over the selection. For example, three videos give "3 "
     * plus the videos_Selected string, a space, and the formatted total in parentheses.
     */
    private fun updateText() {

        var text = selectedVideos.size.toString() + " " + fragment.requireContext()
            .getString(R.string.videos_Selected) + " "
        var size = 0L
        for (video in selectedVideos) {
            size += if (isCompressed) video.compressedSize else video.originalSize
        }
        text = text + "(" + MemoryStatus.formatSize(size) + ")"
        when (fragment) {
            is OriginalVideosFragment -> {
                fragment.updateText(text)
            }

            is AlbumsVideosFragment -> {
                fragment.updateText(text)

            }

            is CompressedVideosFragment -> {
                fragment.updateText(text)
            }
        }
    }


    fun clearSelection() {
        // Setting selection first lets the fragment leave selection mode before the list is
        // emptied and the rows redrawn.
        selection = false
        selectedVideos.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns null on every path. When the limit applies, it only shows the ad dialog and changes
     * no selection.
     */
    fun selectAll(): Boolean? {
        if (AppPurchase.purchases.isEmpty() && !canSelectFivePlus) {
            fragment.context?.let {
                WatchAdDialog(it) {
                    canSelectFivePlus = true
                }
            } ?: return null
        } else if (AppPurchase.purchases.isNotEmpty() || canSelectFivePlus) {
            // This toggles the selection: with 10 of 10 already selected it clears everything,
            // while with 4 of 10 it selects all 10.
            if (selectedVideos.size == totalVideosCount) {
                clearSelection()
            } else {
                selectedVideos.clear()

                for (section in mySections) {
                    section.videos?.let {
                        for (vid in it) {
                            selectedVideos.add(vid)
                            // The text is refreshed after each added video, so its final value
                            // reflects the full count.
                            updateText()
                        }
                    }

                }
                selection = true
                notifyDataSetChanged()
            }
        }
        return null
    }

    /**
     * This works like selectAll but skips the purchase and ad check entirely.
     */
    fun selectAllCompressed() {

        if (selectedVideos.size == totalVideosCount) {
            clearSelection()
        } else {
            selectedVideos.clear()

            for (section in mySections) {
                section.videos?.let {
                    for (vid in it) {
                        selectedVideos.add(vid)
                        updateText()

                    }
                }

            }
            selection = true
            notifyDataSetChanged()
        }
    }

    fun videoSelect(video: Video): Boolean? {
        var result: Boolean? = null
        // Tapping an already selected video deselects it. Removing the last one also leaves
        // selection mode through clearSelection.
        if (selectedVideos.contains(video)) {
            selectedVideos.remove(video)
            if (selectedVideos.isEmpty()) {
                clearSelection()
            }
            result = false
        } else {
            val select = {
                selectedVideos.add(video)
                true
            }

            // Going past five selected videos needs a purchase or a watched ad
            if (selectedVideos.size == 5) {
                // The check runs only when exactly five are selected, so it is the sixth addition
                // that is gated. If the dialog is shown, result stays null and the video is not
                // added.
                if (AppPurchase.purchases.isEmpty() && !canSelectFivePlus) {
                    fragment.context?.let {
                        WatchAdDialog(it) {
                            canSelectFivePlus = true

                        }
                    } ?: return null
                } else {
                    result = select()
                }
            } else {
                result = select()
            }

        }
        // This also runs after removals, so the fragment text tracks every change.
        updateText()
        return result
    }

    /**
     * A null list leaves no sections, a count of 0 and an empty allVideos. Any other list is
     * copied, sorted and wrapped in one section.
     */
    fun setVideos(vids: List<Video>?) {
        removeAllSections()
        mySections = ArrayList<VideoSection>()
        if (vids != null) {

            val list: MutableList<Video> = ArrayList()
            for (video in vids) {
                list.add(video)
            }
            mySections = ArrayList<VideoSection>()
            if (list.size > 1) {
                // The arguments are swapped to sort newest first, so videos created at 5 and 9 end
                // up ordered 9, 5.
                list.sortWith { o1, o2 -> compareValues(o2.created, o1.created) }
            }
            mySections.add(VideoSection(list, isCompressed, this))
            for (section in mySections) {
                addSection(section)
            }
        }

        totalVideosCount = vids?.size ?: 0
        allVideos = ArrayList()
        for (section in mySections) {
            allVideos!!.addAll(section.videos ?: ArrayList())
        }
        notifyDataSetChanged()
    }

}
