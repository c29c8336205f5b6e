/*
 * Lists the device's videos that are at least VideosRepo.MIN_SIZE_TO_COMPRESS and whose original
 * file still exists, in a three-column grid with full-width section headers, and runs compress,
 * share and delete on the user's selection. A nested ViewModel exposes VideosRepo's live video
 * list and loading flag. Observers on these filter the list into allVideos and hand it to
 * VideosSectionAdapter, which is built with this fragment. Search narrows allVideos by file name,
 * and each action works on a copy of the adapter's selected videos. For SD card deletes, an
 * SDCardPermission is kept in a field until onActivityResult forwards its result.
 */
package com.ab.veedify.fragments.original

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.activities.CompressingVideosActivity
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.adapter.VideosSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.VideoCompress
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.hide
import com.ab.veedify.utils.show
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OriginalVideosFragment : Fragment() {
    private lateinit var sectionAdapter: VideosSectionAdapter
    private var allVideos: List<Video> = emptyList()
    private lateinit var filteredVideos: List<Video>
    /**
     * Set only in onDelete when SD card access is still missing, and read in onActivityResult, so
     * it must outlive the dialog and coroutine that created it.
     */
    private var sdCardPermission: SDCardPermission? = null

    companion object {
        fun newInstance() = OriginalVideosFragment()
    }

    /**
     * Holds no state of its own, so every instance shares the same VideosRepo LiveData values.
     */
    class ViewModel() : androidx.lifecycle.ViewModel() {
        val videos = VideosRepo.allVideos
        val isloading = VideosRepo.isVideosLoading
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_orignal_videos, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        sectionAdapter = VideosSectionAdapter(this)
        val orignalVideosRecyclerview =
            requireView().findViewById<RecyclerView>(R.id.orignalVideosRecyclerview)
        orignalVideosRecyclerview.layoutManager = GridLayoutManager(requireActivity(), 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // A section header takes the whole row, every other item one column
                override fun getSpanSize(position: Int): Int = when (sectionAdapter.getSectionItemViewType(position)) {
                    SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER -> 3
                    else -> 1
                }
            }
        }
        orignalVideosRecyclerview.adapter = sectionAdapter
        val model = ViewModelProvider(this).get(ViewModel::class.java)
        // Two lists go to the adapter: its allVideos property gets the unfiltered emission, while
        // setVideos gets only videos that pass both checks. For example, a video below
        // MIN_SIZE_TO_COMPRESS, or one whose original file is gone, is dropped from the grid.
        model.videos.observe(this, Observer { videos ->
            allVideos =
                ArrayList(videos!!.filter { it.originalSize >= VideosRepo.MIN_SIZE_TO_COMPRESS && VideoHelper.originalExist(it) })
            requireView().findViewById<RecyclerView>(R.id.orignalVideosRecyclerview).let { view ->
                (view.adapter as VideosSectionAdapter).allVideos = videos
            }
            sectionAdapter.setVideos(allVideos)
            // The placeholder belongs to the activity's layout and is shown only when nothing
            // survives the filter.
            activity?.findViewById<ImageView>(R.id.videoPlaceHolder)
                ?.apply {
                    if (allVideos.isEmpty()) {
                        setImageResource(R.drawable.videoplaceholder)
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
        })
        // Any value other than true, including null, hides the loading overlay.
        model.isloading.observe(this, Observer {
            if (it == true) {
                requireView().findViewById<FrameLayout>(R.id.loading).show()
            } else {
                requireView().findViewById<FrameLayout>(R.id.loading).hide()
            }
        })
    }

    fun searchVideos()
    {

        // allVideos is only set by the videos observer, so before the first emission it is empty
        // and nothing matches.
        var tempAllFilteredVideos  = allVideos
        // After trimming, a blank query becomes null and the full allVideos list is shown. A query
        // of "  cat " becomes "cat" and matches "MyCat.mp4" regardless of case, since only the
        // name without its extension is searched.
        val query = activity?.findViewById<EditText>(R.id.queryTv)?.text.toString().trim()
            .takeIf { it != "" }
        if (query != null) {
            tempAllFilteredVideos = allVideos.filter { File(it.originalName).nameWithoutExtension.contains(query, true) }
        }
        filteredVideos = tempAllFilteredVideos
        sectionAdapter.setVideos(filteredVideos)
    }

    override fun onResume() {

        super.onResume()
        // The listener is rebound on every resume, so the activity's selectAll button acts on this
        // fragment's adapter. Any selection is cleared whenever the fragment comes back.
        requireActivity().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }
        sectionAdapter.clearSelection()
    }

    private fun updateUI() {
        VideosRepo.getVideosAsync()
    }


    /**
     * The host must be a DashboardActivity, or the cast throws.
     */
    fun onSelection(selected: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(selected)
    }

    fun onCompressClick() {
        Log.d("TAG", "Testing Orignal Videos Fragment")
        // The copy is taken before clearSelection, so the repo keeps the chosen videos whatever
        // clearing does to the adapter's list. CompressingVideosActivity is then opened with
        // FromSelection set to true.
        VideosRepo.selectedVideos.value =
            sectionAdapter.selectedVideos.clone() as ArrayList<Video>
        sectionAdapter.clearSelection()
        startActivity(
            Intent(
                requireContext(),
                CompressingVideosActivity::class.java
            ).putExtra("FromSelection", true)
        )
    }

    fun onShare() {
        val videos = sectionAdapter.selectedVideos.clone() as ArrayList<Video>
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "video/*"
        val urisToShare = ArrayList<Uri>()
        // Each URI is a plain file URI built from the video's originalPath, one per selected
        // video, in selection order.
        videos.forEach { video ->
            urisToShare.add(Uri.fromFile(File(video.originalPath)))
        }
        shareIntent.putParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            urisToShare
        )
        startActivity(Intent.createChooser(shareIntent, "Share Video using"))

        requireActivity().onBackPressed()
    }

    fun onDelete() {
        // The selection is copied up front because the confirm button clears it before the delete
        // runs.
        val videos = sectionAdapter.selectedVideos.clone() as ArrayList<Video>
        val view = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background lets the dialog_delete layout draw its own shape.
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), android.R.color.transparent
                )
            )
        )
        dialog.show()
        view.findViewById<TextView>(R.id.titleTv).text = getString(R.string.delete_videos)
        view.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.are_you_sure_you_want_to_delete_selected_videos)
        view.findViewById<TextView>(R.id.delete).setOnClickListener { v ->
            dialog.dismiss()
            sectionAdapter.clearSelection()
            GlobalScope.launch(Dispatchers.Main) {
                val paths = videos.map { it.originalPath }
                var isFromSd = false
                // The flag is set if any one path lies on the SD card. For example, with three
                // paths and one on the card, isFromSd ends up true.
                for (path in paths) {
                    if (VideoCompress.isFromSDCard(requireContext(), File(path))) isFromSd = true
                }
                // SD card files need the SD card permission before they can be deleted
                if (isFromSd && AppDataHelper.sdCardPath == null) {
                    // This branch runs only when AppDataHelper.sdCardPath is still null. The
                    // delete then runs in the callback given to SDCardPermission, after access is
                    // granted.
                    sdCardPermission = SDCardPermission(
                        requireContext(), fragment = this@OriginalVideosFragment
                    ) {
                        VideosRepo.deleteVideo(v.context, videos, false)
                    }
                } else {
                    VideosRepo.deleteVideo(v.context, videos, false)
                }
            }
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dialog.dismiss() }

        // This runs right after the dialog is shown, before the user confirms or cancels.
        requireActivity().onBackPressed()
    }

    /**
     * Like onSelection, this requires a DashboardActivity host.
     */
    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(text)
    }

    fun onBackPressed(): Boolean {
        // Returns true only when it consumes the back press by clearing an active selection. The
        // isInitialized check covers back presses that arrive before onActivityCreated has built
        // the adapter.
        return if (this::sectionAdapter.isInitialized && sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            true
        } else false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, and nothing happens when no SD card request is pending.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }
}
