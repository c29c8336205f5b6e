/*
 * Binds one list of images as a section of the sectioned adapter, showing each image's size and
 * thumbnail from either its compressed or original fields. Each bind reads the owning
 * ImagesSectionAdapter's selection flag and selected list, so selection state lives in the adapter
 * and rows only reflect it. Taps go back into the adapter's selectImage. Long presses post the
 * adapter's full list to ImagesRepo.galleryImages and open GalleryImageActivity at the image's
 * index in that list.
 */
package com.ab.veedify.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.activities.GalleryImageActivity
import com.ab.veedify.database.entities.Image
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.utils.MemoryStatus
import com.ab.veedify.utils.glideSmall
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * images is read with !! in the count and in binding, so a section must be built with a non-null
 * list; the adapter's setImages always passes one.
 */
class ImageSection(
    val images: List<Image>?,
    private val isCompressed: Boolean,
    private val adapter: ImagesSectionAdapter
) : Section(
    SectionParameters.builder()
        .itemResourceId(R.layout.recycler_image_view)
        .build()
) {
    var topMargin = false

    override fun getContentItemsTotal(): Int {
        return images!!.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ImageHolder(view)
    }

    /**
     * Rows are recycled, so every branch sets the check view's visibility and image and replaces
     * both click listeners, leaving nothing over from a previous bind.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView;
        val image = images!![position];


        val size =
            itemView.findViewById<TextView>(R.id.imageSize);
        // The isCompressed flag given at construction picks both this size and the thumbnail path
        // below, so a section shows one variant throughout.
        var memorySize = if (isCompressed)
            image.compressedSize
        else
            image.originalSize;

        size.text = MemoryStatus.formatSize(memorySize)

        itemView.findViewById<ImageView>(R.id.thumbnail).glideSmall(
            if (isCompressed)
                image.compressedPath
            else
                image.originalPath)
        if (adapter.selection) {


            itemView.findViewById<ImageView>(R.id.imageSelectionCheck).visibility =
                View.VISIBLE

            if (adapter.selectedImages.contains(image)) {
                itemView.findViewById<ImageView>(R.id.imageSelectionCheck)
                    .setImageResource(R.drawable.ic_check_green_enable)
            } else {
                itemView.findViewById<ImageView>(R.id.imageSelectionCheck).setImageDrawable(null)

            }


            // The index comes from the adapter's whole list rather than this row's position, since
            // the gallery receives that whole list; an image not found there opens at index 0.
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnLongClickListener {

                val indexOf = adapter.allImages!!.indexOf(image)

                ImagesRepo.galleryImages.postValue(adapter.allImages!!.toMutableList())
                itemView.context.startActivity(
                    Intent(
                        itemView.context,
                        GalleryImageActivity::class.java
                    ).putExtra("position", if (indexOf == -1) 0 else indexOf).putExtra(
                        "isCompressed", isCompressed
                    )
                )
                return@setOnLongClickListener true
            };

            itemView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener {
                // selectImage returns null when nothing changed, for example when the ad dialog
                // opened, so the check is left as it was; true draws the check and false clears
                // it.
                adapter.selectImage(image)?.let {
                    if (it) {
                        itemView.findViewById<ImageView>(R.id.imageSelectionCheck)
                            .setImageResource(R.drawable.ic_check_green_enable)
                    } else {
                        itemView.findViewById<ImageView>(R.id.imageSelectionCheck)
                            .setImageDrawable(null)

                    }
                }


            }
        } else {
            itemView.findViewById<ImageView>(R.id.imageSelectionCheck).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnLongClickListener {
                val indexOf = adapter.allImages!!.indexOf(image)
                ImagesRepo.galleryImages.postValue(adapter.allImages!!.toMutableList())
                itemView.context.startActivity(
                    Intent(
                        itemView.context,
                        GalleryImageActivity::class.java
                    ).putExtra("position", if (indexOf == -1) 0 else indexOf).putExtra(
                        "isCompressed", isCompressed
                    )
                )
                return@setOnLongClickListener true
            };

            // Outside selection mode a tap starts it with this image as the first pick, and
            // notifyDataSetChanged rebinds every row so all of them switch to the selection branch
            // and show their check views.
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener {
                adapter.selection = true
                adapter.selectImage(image)
                adapter.notifyDataSetChanged()
            }
        }


    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
