/*
 * Shows the compressed videos in a three-column sectioned grid and lets the user search, share and
 * delete a selection, reporting selection changes to the hosting DashboardActivity.
 * onActivityCreated builds the adapter and grid before onResume runs. onResume clears the
 * selection and calls updateUI, which removes database entries whose compressed file is gone and
 * then reloads allVideos into the adapter. searchVideos filters that same allVideos list. A delete
 * that needs SD card access keeps an SDCardPermission in a field, and onActivityResult passes the
 * result on to it.
 */
package com.ab.veedify.fragments.compressed

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.adapter.VideosSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.VideoCompress
import com.ab.veedify.database.VideoHelper
import com.ab.veedify.database.entities.Video
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.isTreePath
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CompressedVideosFragment : Fragment() {

    companion object {
        fun newInstance() = CompressedVideosFragment()
    }

    /**
     * Set only by updateUI, so searchVideos needs updateUI to have run first or the lateinit read
     * throws.
     */
    private lateinit var allVideos:List<Video>
    private lateinit var filteredVideos:List<Video>
    /**
     * Created in onActivityCreated; onBackPressed checks isInitialized because it can be called
     * before that.
     */
    internal lateinit var sectionAdapter: VideosSectionAdapter
    /**
     * Stays null until a delete needs SD card access; kept so onActivityResult can pass the result
     * on to it.
     */
    internal var sdCardPermission: SDCardPermission? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compressed_videos, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The selectAll button is in the activity layout, not this fragment's view, so its
        // listener is attached again each time this fragment resumes.
        requireActivity().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAllCompressed()
        }
        sectionAdapter.clearSelection()
        updateUI()
    }

    internal fun updateUI() {
        // Drop entries whose compressed file no longer exists
        VideoHelper.getCompressedVideos().forEach {
            // Tree paths are content URIs and must be checked through DocumentFile; other paths
            // are checked as plain files.
            val compressedPath = it.compressedPath
            if (compressedPath.isTreePath()) {
                // If fromTreeUri returns null, null == false is false, so the entry is kept rather
                // than deleted.
                if (DocumentFile.fromTreeUri(context!!, Uri.parse(it.compressedPath))?.exists() == false) {
                    VideoHelper.deleteVideo(compressedPath)
                }
            } else {
                if (!File(it.compressedPath).exists()) {
                    VideoHelper.deleteVideo(compressedPath)
                }
            }
        }
        // Queried again so entries deleted by the loop above are not shown.
        allVideos = VideoHelper.getCompressedVideos()
        sectionAdapter.setVideos(allVideos)
        val placeHolder = requireActivity().findViewById<ImageView>(R.id.videoPlaceHolder)
        if (placeHolder != null) {
            if (allVideos.isEmpty()) {
                placeHolder.setImageResource(R.drawable.videoplaceholder)
                placeHolder.visibility = View.VISIBLE
            } else {
                placeHolder.visibility = View.GONE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        sectionAdapter = VideosSectionAdapter(this, true, true)
        // Three spans per row; headers take all 3 and each video takes 1, so a header sits on its
        // own row with three videos below per row.
        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Section headers span the full row
                return if (sectionAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    3
                } else 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.compressedVideosRecyclerview).layoutManager =
            gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.compressedVideosRecyclerview).adapter =
            sectionAdapter

    }


    /**
     * Needs the host to be DashboardActivity, otherwise the cast throws ClassCastException.
     */
    fun onSelection(selection: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(selection)
    }

    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(text)
    }

    fun onShare() {
        // Copied so later selection changes don't alter the list being shared.
        val videos = ArrayList(sectionAdapter.selectedVideos)
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "video/*"
        val uris = ArrayList<Uri>()
        // A tree path is already a document URI, which the receiver reads through the grant
        // below; a plain file goes out as a file URI.
        for (video in videos) uris.add(if (video.compressedPath.isTreePath()) Uri.parse(video.compressedPath)
            else Uri.fromFile(File(video.compressedPath)))
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // Lets the receiving app read the document URIs in the stream.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, "Share Video using"))
        requireActivity().onBackPressed()
    }


    fun searchVideos() {
        // Blank or whitespace-only input becomes null, which shows every video.
        val queryText = activity?.findViewById<EditText>(R.id.queryTv)?.text.toString().trim()
            .takeIf { it != "" }

        filteredVideos = if (queryText != null) {
            allVideos.filter {
                // Matches anywhere in the name, ignoring case and extension; query "cat" matches
                // an originalName of "/v/My Cat.mp4" through "My Cat".
                File(it.originalName).nameWithoutExtension.contains(
                    queryText,
                    true
                )
            }
        } else {
            allVideos
        }
        sectionAdapter.setVideos(filteredVideos)
    }

    fun onDelete() {


        // Copied before clearSelection empties the adapter's selection when delete is tapped.
        val videos = ArrayList(sectionAdapter.selectedVideos)
        val view = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        val dialog = builder.create()

        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.transparent
                )
            )
        )
        dialog.show()
        view.findViewById<TextView>(R.id.titleTv).text =
            getString(R.string.delete_videos)
        view.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.are_you_sure_you_want_to_delete_selected_videos)
        // it is the clicked delete view, and its context is passed to VideosRepo.deleteVideo.
        view.findViewById<TextView>(R.id.delete).setOnClickListener { it ->
            dialog.dismiss()
            sectionAdapter.clearSelection()
            GlobalScope.launch (Dispatchers.Main) {
                // Files on the SD card need the SD card permission before they can be deleted
                if (videos.map { it.originalPath }.any {
                        VideoCompress.isFromSDCard(
                            requireContext(),
                            File(it)
                        )
                    } && AppDataHelper.sdCardPath == null) {
                    sdCardPermission = SDCardPermission(requireContext(), null, this@CompressedVideosFragment) {
                        VideosRepo.deleteVideo(it.context, videos, true)
                    }
                } else {
                    VideosRepo.deleteVideo(it.context, videos, true)
                }
                updateUI()

            }
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { v -> dialog.dismiss() }

        // Runs as soon as the dialog is shown, before the user picks delete or cancel.
        requireActivity().onBackPressed()
    }


    /**
     * Returns true when a back press was used to clear an active selection, and false when the
     * caller should handle it.
     */
    fun onBackPressed(): Boolean {
        if (this::sectionAdapter.isInitialized) {
            if (sectionAdapter.selection) {
                sectionAdapter.clearSelection()
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the pending permission request, if there is one; with none, the
        // result is not used here.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

}
