/*
 * Holds the images a fragment shows as ImageSection rows, plus the multi-select state those rows
 * read on every bind. setImages must run first: it sorts the images newest first, builds the
 * section, and fills allImages and totalImagesCount, which select-all and the gallery index rely
 * on. The selecting methods edit selectedImages, push a count-and-size summary to the fragment and
 * toggle the selection flag.
 */
package com.ab.veedify.adapter

import androidx.fragment.app.Fragment
import com.ab.veedify.R
import com.ab.veedify.ads.WatchAdDialog
import com.ab.veedify.database.entities.Image
import com.ab.veedify.fragments.albums.AlbumsImagesFragment
import com.ab.veedify.fragments.compressed.CompressedImagesFragment
import com.ab.veedify.fragments.original.OriginalImagesFragment
import com.ab.veedify.purchase.AppPurchase
import com.ab.veedify.utils.MemoryStatus
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class ImagesSectionAdapter(
    private val fragment: Fragment,
    private val selectable: Boolean = true,
    private val isCompressed: Boolean = false
) : SectionedRecyclerViewAdapter() {

    /**
     * When the adapter is not selectable, assignments are ignored, so selection stays false and
     * rows never show check marks; otherwise the new value is forwarded to whichever of the three
     * fragment types hosts the adapter.
     */
    var selection: Boolean = false
        get() = field
        set(value) {
            if (!selectable) {
                return;
            }
            field = value
            if (fragment is OriginalImagesFragment) {
                fragment.onSelection(value)
            } else if (fragment is AlbumsImagesFragment) {
                fragment.onSelection(value)
            } else if (fragment is CompressedImagesFragment) {
                fragment.onSelection(value)
            }


        }
    private var totalImagesCount = 0;
    /**
     * Gate for adding a sixth image without a purchase; the ad dialog callbacks in this class set
     * it back to true.
     */
    var canSelectFivePlus = true
    var allImages: ArrayList<Image>? = ArrayList<Image>();
    private var mySections: MutableList<ImageSection> = ArrayList<ImageSection>();
    val selectedImages = ArrayList<Image>();

    private fun updateText() {

        // For two selected images of 1000 and 500 bytes, the text is 2, the images_Selected
        // string, then formatSize(1500) in parentheses.
        var text =
            "${selectedImages.size} ${fragment.requireContext().getString(R.string.images_Selected)} "

        var size = 0L

        selectedImages.forEach {

            size += if (isCompressed) it.compressedSize else it.originalSize

        }

        text += "(${MemoryStatus.formatSize(size)})"
        if (fragment is OriginalImagesFragment) {
            fragment.updateText(text);

        } else if (fragment is AlbumsImagesFragment) {
            fragment.updateText(text);
        } else if (fragment is CompressedImagesFragment) {
            fragment.updateText(text)
        }

    }

    fun clearSelection() {
        selection = false;
        selectedImages.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles one image and returns false when it was removed, true when added, or null when the
     * ad dialog opened or the fragment had no context; a missing context returns before updateText
     * runs.
     */
    fun selectImage(image: Image): Boolean? {
        val result = if (selectedImages.contains(image)) {
            selectedImages.remove(image);
            // Removing the last image ends selection mode, which also tells the fragment and
            // rebinds all rows.
            if (selectedImages.isEmpty()) {
                clearSelection();
            }
            false
        } else {
            when (selectedImages.size) {
                // Without a purchase, a sixth image needs a watched ad first
                5 -> {
                    if (AppPurchase.purchases.isEmpty()) {
                        if (canSelectFivePlus) {
                            selectedImages.add(image)
                            true
                        } else {
                            WatchAdDialog(fragment.context ?: return null) {
                                canSelectFivePlus = true;
                            };
                            null
                        }
                    } else {
                        selectedImages.add(image)
                        true
                    }

                }

                else -> {
                    selectedImages.add(image)
                    true
                }
            }
        }
        updateText();
        return result
    }


    fun selectAll(): Boolean? {
        // Uses the same no-purchase gate as selectImage. Otherwise it toggles between clearing and
        // selecting every image, judging all-selected by count against totalImagesCount, and
        // always returns null.
        if (AppPurchase.purchases.isEmpty() && !canSelectFivePlus) {
            WatchAdDialog(fragment.context ?: return null) {
                canSelectFivePlus = true;
            };
        } else if (AppPurchase.purchases.isNotEmpty() || canSelectFivePlus) {
            if (selectedImages.size == totalImagesCount) {

                clearSelection();
            } else {
                selectedImages.clear();
                mySections.forEach {
                    it.images?.forEach { it1 ->
                        selectedImages.add(it1)
                        updateText()
                    }
                }
                selection = true
                notifyDataSetChanged();
            }
        }
        return null
    }


    /**
     * Same toggle as selectAll, without the purchase or ad gate.
     */
    fun selectAllCompressed() {
        if (selectedImages.size == totalImagesCount) {

            clearSelection();
        } else {
            selectedImages.clear();
            mySections.forEach {
                it.images?.forEach { it1 ->
                    selectedImages.add(it1)
                    updateText()
                }
            }
            selection = true
            notifyDataSetChanged();
        }
    }


    fun setImages(images: List<Image>?) {

        removeAllSections();
        mySections = ArrayList<ImageSection>()


        images?.let { it ->
            val list: ArrayList<Image> = ArrayList<Image>()

            for (image in it) {
                list.add(image)
            }

            // Newest first
            if (list.size > 1)
                // Sorted descending by created, and allImages below is built from these sections,
                // so gallery indices match the displayed order.
                list.sortWith { lhs: Image, rhs: Image ->
                    compareValues(rhs.created, lhs.created)
                }
            mySections = ArrayList<ImageSection>()

            mySections
                .add(ImageSection(list, isCompressed, this))


            mySections.forEach { addSection(it) }
        }

        totalImagesCount = images?.size ?: 0

        allImages = ArrayList<Image>();
        mySections.forEach {
            allImages!!.addAll(it.images ?: listOf())
        }

        notifyDataSetChanged();


    }


}
