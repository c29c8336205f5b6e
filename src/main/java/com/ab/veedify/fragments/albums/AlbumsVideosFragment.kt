/*
 * Shows the repo's videos that meet the minimum compress size and whose original file still
 * exists. They appear first as a two-column grid of folder cards grouped by parent directory name,
 * then, once a card is tapped, as a three-column sectioned grid of that folder's videos. Both
 * grids live in one layout, and openFolder swaps which one is visible. The selection held by
 * VideosSectionAdapter feeds compress, share and delete; delete removes the files through
 * VideosRepo, trims the open folder's list and reopens it. sectionAdapter is created in
 * onActivityCreated, so search, resume and the action methods rely on that having run first.
 */
package com.ab.veedify.fragments.albums

import android.annotation.SuppressLint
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
import android.widget.ImageView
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
import com.ab.veedify.utils.glideSmall
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.File
import kotlinx.android.synthetic.main.album_folders_fragment.view.*
import kotlinx.android.synthetic.main.dialog_delete.view.*
import kotlinx.android.synthetic.main.recycler_folder.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class
AlbumsVideosFragment : Fragment() {

    // Kept as a field so onActivityResult can hand the result back to it; it stays null until a
    // delete touches SD card files while no SD card path is stored.
    var sdCardPermission: SDCardPermission? = null

    companion object {
        fun newInstance(): AlbumsVideosFragment {
            return AlbumsVideosFragment()
        }
    }

    // Created in onActivityCreated; only onBackPressed checks isInitialized before using it.
    private lateinit var sectionAdapter: VideosSectionAdapter
    // Assigned only by searchVideos, which passes it straight to the section adapter.
    private lateinit var filteredVideos: List<Video>
    // Rebuilt on every emission of the ViewModel's LiveData and used to build the folder cards.
    private lateinit var allVideos: List<Video>
    // The open folder's videos and the base list that searchVideos filters; it is emptied when the
    // folder grid is shown again.
    private var folderAllVideos: List<Video> = emptyList()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.album_folders_fragment, container, false)
    }


    // Wraps VideosRepo.allVideos, so onActivityCreated and openFolder both observe the same
    // LiveData through ViewModelProvider(this).
    class ViewModel : androidx.lifecycle.ViewModel() {
        val videos = VideosRepo.allVideos
    }

    @SuppressLint("NewApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starts on the folder grid; the video grid stays hidden until openFolder gets a folder.
        requireView().folderRecycler.visibility = View.VISIBLE
        requireView().imagesRecycler.visibility = View.GONE

        var folderAdapter = FolderAdapter(this)

        requireView().folderRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().folderRecycler.adapter = folderAdapter
        requireView().folderRecycler.setBackgroundColor(
                resources.getColor(R.color.colorPrimary))

        sectionAdapter = VideosSectionAdapter(this)

        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Section headers span the full row
                return when {
                    // A section header takes all 3 columns; every other item takes one cell.
                    sectionAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER -> {
                        3
                    }
                    else -> {
                        1
                    }
                }
            }
        }

        requireView().imagesRecycler.layoutManager = gridLayoutManager
        requireView().imagesRecycler.adapter = sectionAdapter

        val vm = ViewModelProvider(this).get(ViewModel::class.java)
        vm.videos.observe(this, Observer {
            // Keeps only videos of at least MIN_SIZE_TO_COMPRESS whose original passes
            // VideoHelper.originalExist. The it!! throws if the repo emits null.
            allVideos = it!!.filter {
                it.originalSize >= VideosRepo.MIN_SIZE_TO_COMPRESS && VideoHelper.originalExist(it)
            }.toMutableList()

            var map = HashMap<String, FolderAdapter.FolderData>()
            var folders = ArrayList<FolderAdapter.FolderData>()

            // Group the videos by the name of their parent folder
            allVideos.forEach { video ->
                val path = video.originalPath
                // parentFile!! throws for a path that has no parent directory, such as a bare file
                // name.
                val folder = File(path).parentFile!!
                // Keyed by folder name only, so different directories with the same name, e.g.
                // /a/Camera and /b/Camera, merge into one card.
                val title = folder.name
                if (map.containsKey(title)) {
                    map.get(title)!!.videos.add(video)
                } else {
                    // The card's path is the path of the first video met in that folder, and the
                    // folder adapter loads it as the thumbnail.
                    map[title] = FolderAdapter.FolderData(title, video.originalPath, arrayListOf(video))
                }
            }

            map.forEach {
                folders.add(it.value)
            }

            if (folders.size > 1) {
                // Sorting by title is case-sensitive, so "Zoom" sorts before "apps".
                folders.sortBy { it.title }
            }
            for (f in folders) {
                Log.d("Sort", f.title)
            }
            // The setter calls notifyDataSetChanged, so this assignment redraws the folder grid.
            folderAdapter.folders = folders
            if (folders.isEmpty()) {
                requireView().placeHolder.setImageResource(R.drawable.videoplaceholder)
                requireView().placeHolder.visibility = View.VISIBLE
            } else {
                requireView().placeHolder.visibility = View.GONE
            }
        })
    }

    // Matches the query case-insensitively against the original file name without its extension. A
    // blank or all-space query shows the whole folder. For example, "cat" matches "MyCat.mp4" but
    // not "dog.cat", whose name without extension is "dog".
    fun searchVideos() {
        val queryTv = activity?.findViewById<EditText>(R.id.queryTv)
        val trimmed = queryTv?.text.toString().trim()
        val query = if (trimmed == "") null else trimmed
        // folderAllVideos is set only in openFolder; before any folder was opened it is empty.
        filteredVideos = when (query) {
            null -> folderAllVideos
            else -> folderAllVideos.filter {
                File(it.originalName).nameWithoutExtension.contains(query, true)
            }
        }
        sectionAdapter.setVideos(filteredVideos)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the activity's select-all button to this fragment's adapter on each resume, then
        // starts with no selection.
        activity!!.findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }
        sectionAdapter.clearSelection()
    }

    private fun updateUI() {
        VideosRepo.getVideosAsync()
    }

    var openedfolder: FolderAdapter.FolderData? = null
    private var folderObserver: Observer<ArrayList<Video>?>? = null

    // Hands a copy of the selection to VideosRepo.selectedVideos, so clearing the adapter's
    // selection on the next line does not empty what the compress screen receives.
    fun onCompressClick() {
        VideosRepo.selectedVideos.value =
                sectionAdapter.selectedVideos.clone() as ArrayList<Video>
        sectionAdapter.clearSelection()
        startActivity(
                Intent(requireContext(), CompressingVideosActivity::class.java)
                        .putExtra("FromSelection", true))
    }

    // A non-null folder shows its videos in the sectioned grid and pushes folder.videos to the
    // adapter on each repo update. Null returns to the folder grid and empties the adapter.
    fun openFolder(folder: FolderAdapter.FolderData?) {
        // Remembered so onDelete can trim this folder's list and reopen it.
        openedfolder = folder
        if (folder != null) {
            requireView().folderRecycler.visibility = View.GONE
            requireView().imagesRecycler.visibility = View.VISIBLE

            val vm = ViewModelProvider(this).get(ViewModel::class.java)
            // openFolder runs again after every delete, so the observer of the folder opened
            // before is removed first; only this folder's list is shown when the repo list changes.
            folderObserver?.let { vm.videos.removeObserver(it) }
            folderObserver = Observer<ArrayList<Video>?> {
                folderAllVideos = it!!.filter {
                    it.originalSize >= VideosRepo.MIN_SIZE_TO_COMPRESS && VideoHelper.originalExist(it)
                }.toMutableList()

                folderAllVideos = folder.videos
                sectionAdapter.setVideos(folderAllVideos)
            }.also { vm.videos.observe(this, it) }


        } else {
            requireView().folderRecycler.visibility = View.VISIBLE
            requireView().imagesRecycler.visibility = View.GONE
            // Because the base list is cleared, a later search shows nothing until a folder is
            // opened again.
            folderAllVideos = ArrayList()
            sectionAdapter.setVideos(folderAllVideos)
        }
    }

    // Sends all selected originals as file URIs in one ACTION_SEND_MULTIPLE chooser.
    fun onShare() {
        val localList = sectionAdapter.selectedVideos.clone() as ArrayList<Video>
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "video/*"

        val uriList = ArrayList<Uri>()
        localList.forEach {
            uriList.add(Uri.fromFile(File(it.originalPath)))
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
        startActivity(Intent.createChooser(shareIntent, "Share Video using"))

        requireActivity().onBackPressed()
    }

    // Asks for confirmation in a dialog with a transparent window background. On confirm, it
    // deletes the selected originals and refreshes the open folder, asking for SD card access
    // first when any file is on the SD card and no SD card path is stored.
    fun onDelete() {
        // Copied before the dialog opens, because the confirm handler clears the adapter's
        // selection before it uses this list.
        val localList = sectionAdapter.selectedVideos.clone() as ArrayList<Video>

        val dialogView = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val builder = AlertDialog.Builder(requireContext())

        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(
                ColorDrawable(
                        ContextCompat.getColor(
                                requireContext(), android.R.color.transparent
                        )
                )
        )
        alertDialog.show()

        dialogView.titleTv.text = getString(R.string.delete_videos)
        dialogView.messageTv.text = getString(R.string.are_you_sure_you_want_to_delete_selected_videos)
        dialogView.delete.setOnClickListener {
            alertDialog.dismiss()
            sectionAdapter.clearSelection()

            // Launched on the main dispatcher, so the SD card checks and the repo delete call
            // start on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                var isFromSDCard = false
                localList.map {
                    it.originalPath
                }.forEach {
                    // A single file on the SD card is enough to send the whole batch through the
                    // permission path.
                    if (VideoCompress.isFromSDCard(requireContext(), File(it)))
                        isFromSDCard = true
                }

                // Deleting from the SD card needs its permission first
                if (isFromSDCard && AppDataHelper.sdCardPath == null)
                    // The lambda runs once the permission flow completes, with the result arriving
                    // through onActivityResult. It repeats the same delete and refresh as the else
                    // branch.
                    sdCardPermission = SDCardPermission(requireContext(), null, this@AlbumsVideosFragment) {
                        VideosRepo.deleteVideo(requireContext(), localList, isCompressed = false)
                        openedfolder?.let {
                            it.apply {
                                // Drops the deleted videos from the folder's own list, because
                                // openFolder shows that list rather than the repo's. contains
                                // relies on Video's equals.
                                videos = ArrayList(videos.filter {
                                    !localList.contains(it)
                                })
                            }

                            // Reopening replaces the folder observer and pushes the trimmed list
                            // to the adapter.
                            openFolder(it)
                        }
                    } else {
                    VideosRepo.deleteVideo(requireContext(), localList, isCompressed = false)
                    openedfolder?.let {
                        it.apply {
                            videos = ArrayList(videos.filter {
                                !localList.contains(it)
                            })
                        }

                        openFolder(it)
                    }
                }
            }
        }
        dialogView.cancel.setOnClickListener {
            alertDialog.dismiss()
        }


        requireActivity().onBackPressed()
    }

    // Casts the host to DashboardActivity, so any other host activity throws ClassCastException
    // here and in onSelection.
    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(text)
    }

    fun onSelection(start: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(start)
    }

    // Returns true when it consumed the back press: a live selection is cleared first, otherwise
    // an open folder is closed back to the folder grid. False lets the host handle it.
    fun onBackPressed(): Boolean {
        return if (this::sectionAdapter.isInitialized && sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            true
        } else if (requireView().imagesRecycler?.visibility == View.VISIBLE) {
            openFolder(null)
            true
        } else {
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the pending SD card permission request, if one was created.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

    // Binds one card per FolderData; tapping a card calls back into the fragment's openFolder.
    @SuppressLint("NewApi")
    class FolderAdapter(val albumsvideosFragment: AlbumsVideosFragment) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        var folders: ArrayList<FolderData> = ArrayList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            // Inflated without a parent, so the item root gets no layout params from the
            // RecyclerView at inflation.
            return FolderViewHolder(View.inflate(parent.context, R.layout.recycler_folder, null))
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            with(holder.itemView) {
                val folder = folders[position]
                folderImage.glideSmall(folder.path)
                folderTitle.text = folder.title
                // The count is shown in parentheses, e.g. "(12)", taken from the folder's current
                // list.
                imagesCount.text = "(${folder.videos.size})"
                setOnClickListener {
                    albumsvideosFragment.openFolder(folder)
                }
            }
        }

        override fun getItemCount(): Int {
            return folders.size
        }

        class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * videos is var so onDelete can replace it with a trimmed copy; path is the first video's
         * path and is used for the thumbnail.
         */
        class FolderData(var title: String, val path: String, var videos: ArrayList<Video> = ArrayList())
    }

}
