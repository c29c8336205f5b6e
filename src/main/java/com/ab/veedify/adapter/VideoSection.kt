/*
 * Binds a list of Video entities as one section of a sectioned RecyclerView. Each row shows the
 * thumbnail and size from either the compressed or the original fields, depending on isCompressed.
 * The selection flag and the selectedVideos list live in the owning VideosSectionAdapter, and
 * every bind reads them to decide how the check mark looks and what a tap does. A long press
 * publishes the adapter's full list to VideosRepo.galleryVideos and opens GalleryVideoActivity at
 * this video's index.
 */
package com.ab.veedify.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ab.veedify.R
import com.ab.veedify.activities.GalleryVideoActivity
import com.ab.veedify.database.entities.Video
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.utils.MemoryStatus
import com.ab.veedify.utils.glideSmall

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

/**
 * videos is nullable in its type, but the item count and the bind both dereference it with !!, so
 * a section must only be built with a real list, as setVideos does.
 */
class VideoSection(
    val videos: List<Video>?,
    private val isCompressed: Boolean,
    private val adapter: VideosSectionAdapter
) : Section(
    SectionParameters.builder()
        .itemResourceId(R.layout.recycler_video_view)
        .build()

) {
    var topMargin = false
    /**
     * Each video is one content row, so the row count equals the list size.
     */
    override fun getContentItemsTotal(): Int {
        return videos!!.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return VideoHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView: View = holder.itemView
        val video = videos!![position]

        // The thumbnail and size follow isCompressed, but the duration below is always read from
        // originalPath, even in compressed mode.
        itemView.findViewById<ImageView>(R.id.thumbnail).glideSmall(if (isCompressed) video.compressedPath else video.originalPath)
        itemView.findViewById<TextView>(R.id.videoSize).text =
            MemoryStatus.formatSize(if (isCompressed) video.compressedSize else video.originalSize)
        itemView.findViewById<TextView>(R.id.videoDuration).text =
            VideosRepo.convertDuration(video.originalPath)
        itemView.findViewById<ImageView>(R.id.videoplayicon).visibility = View.VISIBLE
        // Views are recycled, so the check image is set or cleared explicitly on every bind rather
        // than left from a previous row.
        if (adapter.selection) {
            itemView.findViewById<ImageView>(R.id.videoSelectionCheck).visibility = View.VISIBLE
            if (adapter.selectedVideos.contains(video)) {
                itemView.findViewById<ImageView>(R.id.videoSelectionCheck)
                    .setImageResource(R.drawable.ic_check_green_enable)
            } else {
                itemView.findViewById<ImageView>(R.id.videoSelectionCheck).setImageDrawable(null)
            }

            // The position is looked up in adapter.allVideos, the flattened list across sections,
            // rather than in this section's list. An index of -1 falls back to 0.
            itemView.findViewById<ImageView>(R.id.thumbnail)
                .setOnLongClickListener { view: View? ->
                    val pos = adapter.allVideos!!.indexOf(video)
                    // postValue publishes a fresh mutable copy of the list, which the gallery
                    // screen can observe.
                    VideosRepo.galleryVideos
                        .postValue(adapter.allVideos!!.toMutableList())
                    itemView.context.startActivity(
                        Intent(itemView.context, GalleryVideoActivity::class.java)
                            .putExtra("position", if (pos == -1) 0 else pos)
                            .putExtra("isCompressed", isCompressed)
                    )
                    true
                }
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener {
                // videoSelect returns true when it adds the video and false when it removes it. It
                // returns null when the five-video limit triggers the ad dialog, and in that case
                // the check mark is left as it was.
                when (adapter.videoSelect(video)) {
                    true -> {
                        itemView.findViewById<ImageView>(R.id.videoSelectionCheck)
                            .setImageResource(R.drawable.ic_check_green_enable)
                    }

                    false -> {
                        itemView.findViewById<ImageView>(R.id.videoSelectionCheck)
                            .setImageDrawable(null)
                    }

                    else -> {}
                }
            }
        } else {
            // Outside selection mode the check mark is removed from layout entirely, not just left
            // blank.
            itemView.findViewById<ImageView>(R.id.videoSelectionCheck).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.thumbnail)
                .setOnLongClickListener { view: View? ->
                    val pos = adapter.allVideos!!.indexOf(video)
                    VideosRepo.galleryVideos
                        .postValue(adapter.allVideos!!.toMutableList())
                    itemView.context.startActivity(
                        Intent(itemView.context, GalleryVideoActivity::class.java)
                            .putExtra("position", if (pos == -1) 0 else pos)
                            .putExtra("isCompressed", isCompressed)
                    )
                    true
                }
            // The first tap enters selection mode and selects this video. It then redraws every
            // row, so that all rows rebind with visible check marks and the selection-mode click
            // handlers.
            itemView.findViewById<ImageView>(R.id.thumbnail).setOnClickListener {
                adapter.selection = true
                adapter.videoSelect(video)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderHolder(view)
    }

    /**
     * Headers carry no data, so there is nothing to bind.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
    }

    class VideoHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    class HeaderHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}
