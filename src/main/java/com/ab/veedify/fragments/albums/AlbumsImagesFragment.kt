/*
 * Shows the device's compressible images as a two-column grid of folders and, once a folder is
 * tapped, as a three-column sectioned grid of that folder's images, switching between two
 * RecyclerViews by visibility. Both grids are fed from the shared ImagesRepo.allImages LiveData
 * through a fragment-scoped ViewModel. One observer rebuilds the folder list on every change, and
 * openFolder attaches one more observer for the folder that is open. Public methods such as
 * onCompressClick, onShare, onDelete, searchImages and onBackPressed act on the selection held by
 * ImagesSectionAdapter. Deletion of SD card images can go through SDCardPermission, whose result
 * comes back in onActivityResult.
 */
package com.ab.veedify.fragments.albums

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
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ab.veedify.R
import com.ab.veedify.activities.CompressingImagesActivity
import com.ab.veedify.activities.DashboardActivity
import com.ab.veedify.adapter.ImagesSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.glideSmall

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlbumsImagesFragment : Fragment() {
    companion object {
        fun newInstance() = AlbumsImagesFragment()
    }

    /**
     * Images of the open folder, empty while the folder grid shows; searchImages narrows this
     * list, so a search before any folder is opened finds nothing.
     */
    private var folderAllImages: List<Image> = emptyList()

    /**
     * Repo images that pass the size and existence filter, rebuilt on each repo change by the
     * observer in onActivityCreated.
     */
    private lateinit var allImages: List<Image>
    /**
     * Latest search result handed to the section adapter.
     */
    private lateinit var filteredImages: List<Image>
    private lateinit var sectionAdapter: ImagesSectionAdapter
    /**
     * Kept as a field so onActivityResult can pass results to the instance made in onDelete; null
     * until a delete needs SD card access.
     */
    var sdCardPermission: SDCardPermission? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.album_folders_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The folder grid shows first; the image grid stays hidden until openFolder receives a
        // folder.
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.GONE
        val folderAdapter = FolderAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).layoutManager =
            GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).adapter = folderAdapter
        // Must be assigned before the span lookup runs and before any observer fires, since both
        // read it.
        sectionAdapter = ImagesSectionAdapter(this)

        val layoutManager = GridLayoutManager(requireActivity(), 3)
        // With 3 spans, a header takes all 3 and each image takes 1, so images sit three to a row
        // under their header.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Section headers take the whole row
                return if (sectionAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) 3 else 1
            }
        }

        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).layoutManager = layoutManager

        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).adapter = sectionAdapter
        // Scoped to this fragment, so openFolder gets this same instance and the same LiveData.
        val viewModel = ViewModelProvider(this)[ViewModel::class.java]
        // The fragment is the lifecycle owner, so LiveData stops calling this observer once the
        // fragment is destroyed.
        viewModel.images.observe(this, { images ->

            allImages = images.filter {
                // Keeps only images whose original size is at least MIN_SIZE_TO_COMPRESS and whose
                // original still exists according to ImageHelper.
                it.originalSize >= ImagesRepo.MIN_SIZE_TO_COMPRESS && ImageHelper.originalExist(
                    it
                )
            }
            val data = HashMap<String, FolderAdapter.FolderData>()
            allImages.forEach {
                // Groups by the parent directory's name alone, so /a/Camera/x.jpg and
                // /b/Camera/y.jpg share one Camera entry; a path with no parent directory throws
                // here.
                val parentName = File(it.originalPath).parentFile!!.name
                if (data.containsKey(parentName)) {
                    data[parentName]!!.images.add(it)
                } else {
                    // The first image met in a folder gives that folder its thumbnail path.
                    data[parentName] =
                        FolderAdapter.FolderData(
                            parentName,
                            it.originalPath,
                            arrayListOf(it)
                        )
                }
            }
            // HashMap order is arbitrary, so entries are sorted by title before the folders setter
            // redraws the grid.
            val sortedData = ArrayList(data.values.sortedBy {
                it.title
            })
            folderAdapter.folders = sortedData
            sortedData.forEach {
                Log.d("Sort", it.title)
            }
            val placeHolder = requireView().findViewById<ImageView>(R.id.placeHolder)
            // An empty result shows the placeholder image instead of an empty grid.
            if (sortedData.isEmpty()) {
                placeHolder.setImageResource(R.drawable.ic_placeholder)
                placeHolder.visibility = View.VISIBLE
            } else {
                placeHolder.visibility = View.GONE
            }
        })


    }

    class ViewModel : androidx.lifecycle.ViewModel() {
        /**
         * Hands out the repo's LiveData itself, so the folder observer and each folder observer
         * watch one shared list.
         */
        val images: MutableLiveData<ArrayList<Image>> = ImagesRepo.allImages
    }

    /**
     * The selection is copied into ImagesRepo.selectedImages before it is cleared, so the copy
     * survives clearSelection; the activity is started with FromSelection set to true.
     */
    fun onCompressClick() {
        ImagesRepo.selectedImages.value =
            ArrayList(sectionAdapter.selectedImages)
        sectionAdapter.clearSelection()

        startActivity(
            Intent(
                requireContext(), CompressingImagesActivity::class.java
            ).putExtra("FromSelection", true)
        )
    }

    fun searchImages() {
        val userInput = activity?.findViewById<EditText>(R.id.queryTv)?.text.toString().trim()

        // Input of only spaces trims to empty and so counts as no query.
        val search = if (userInput != "") userInput else null

        // Searching only narrows the open folder's images; before any folder was opened
        // folderAllImages is empty. A blank query restores the full folder list.
        filteredImages = if (search != null) {

            // Case-insensitive substring match on the original name minus its extension, e.g.
            // query cat matches Cat_01.png because Cat_01 contains it.
            folderAllImages.filter {
                File(it.originalName).nameWithoutExtension.contains(
                    search,
                    true
                )
            }

        } else {
            folderAllImages

        }
        sectionAdapter.setImages(filteredImages)
    }

    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(text)
    }

    /**
     * Builds a file URI from each selected original path and offers them all in one
     * ACTION_SEND_MULTIPLE chooser, then runs the activity's back handling straight after starting
     * it.
     */
    fun onShare() {
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "image/jpg"
        val imageUris = ArrayList<Uri>()
        for (image in selectedImages) {
            imageUris.add(Uri.fromFile(File(image.originalPath)))
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        startActivity(Intent.createChooser(intent, "Share image using"))
        requireActivity().onBackPressed()
    }

    fun onDelete() {
        // Copied now because the confirm handler clears the adapter's selection before the delete
        // runs.
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val view = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()


        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), android.R.color.transparent
                )
            )
        )
        dialog.show()
        view.findViewById<TextView>(R.id.titleTv).apply {
            text = getString(R.string.delete_images)
        }
        view.findViewById<TextView>(R.id.messageTv).apply {
            text = getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        }
        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            dialog.dismiss()
            sectionAdapter.clearSelection()

            // Runs on the main thread in GlobalScope, a scope not tied to this fragment's
            // lifecycle.
            GlobalScope.launch(Dispatchers.Main) {

                var containsExternal = false
                // Sets containsExternal when any selected original lies on the SD card according
                // to ImageCompress.isFromSDCard.
                selectedImages.map {

                    if (ImageCompress.isFromSDCard(
                            requireContext(),
                            File(it.originalPath)
                        )
                    ) {
                        containsExternal = true
                    }
                }

                // SD card access is requested only when an SD card image is selected and
                // AppDataHelper has no sdCardPath yet; otherwise the images are deleted at once.
                if (containsExternal && AppDataHelper.sdCardPath == null) {

                    // Deletion waits for onGranted; the grant result reaches this stored instance
                    // through onActivityResult.
                    sdCardPermission =
                        SDCardPermission(
                            requireContext(),
                            null,
                            this@AlbumsImagesFragment,
                            onGranted = {

                                ImagesRepo.deleteImage(
                                    requireContext(),
                                    selectedImages,
                                    false
                                )
                                openedfolder?.let {
                                    // Same refresh as the direct branch: drop the deleted images
                                    // from the open folder and reopen it.
                                    it.images =
                                        ArrayList(
                                            it.images.filter { image ->

                                                !selectedImages.contains(
                                                    image
                                                )
                                            }
                                        )

                                    openFolder(it)
                                }


                            })
                } else {
                    ImagesRepo.deleteImage(
                        requireContext(),
                        selectedImages,
                        false
                    )
                    // Removes the deleted images from the open folder's own list and calls
                    // openFolder again so the grid is rebound with the shorter list; with no
                    // folder open nothing is refreshed.
                    openedfolder?.let {
                        it.images =
                            ArrayList(it.images.filter { image -> !selectedImages.contains(image) })
                        openFolder(it)
                    }
                }
            }


        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        // Runs as soon as the dialog is shown, before the user picks delete or cancel.
        requireActivity().onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The selectAll button belongs to the activity layout, so it is bound again on every
        // resume to this fragment's adapter.
        requireActivity().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }

        // Any selection left from before the pause is dropped on resume.
        sectionAdapter.clearSelection()
    }


    private fun updateUI() {
        ImagesRepo.getImagesAsync()
    }

    fun onSelection(start: Boolean) {

        (requireActivity() as DashboardActivity).onSelection(start)

    }

    /**
     * Returns true when back was handled here: first an active selection is cleared, then an open
     * folder is closed back to the folder grid; false leaves back to the caller. The isInitialized
     * check covers calls before onActivityCreated.
     */
    fun onBackPressed(): Boolean {

        if (::sectionAdapter.isInitialized && sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            return true
        } else if (requireView().findViewById<RecyclerView>(R.id.imagesRecycler)?.visibility == View.VISIBLE) {

            openFolder(null)
            return true

        } else
            return false
    }

    /**
     * Folder whose images the section grid shows, or null while the folder grid is visible;
     * onDelete trims its images list.
     */
    var openedfolder: FolderAdapter.FolderData? = null
    /**
     * Observer added by the last openFolder call, kept so the next call can detach it.
     */
    private var folderObserver: Observer<ArrayList<Image>>? = null

    /**
     * A folder switches to the image grid and shows that folder's images; null switches back and
     * empties the section adapter.
     */
    fun openFolder(folderData: FolderAdapter.FolderData?) {

        openedfolder = folderData
        folderData?.let {
            requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.VISIBLE


            val viewModel = ViewModelProvider(this)[ViewModel::class.java]
            // The observer of the folder opened before is removed first, so only this folder's
            // list is shown when the repo list changes.
            folderObserver?.let { viewModel.images.removeObserver(it) }
            // Every delivery, including the first one when observing starts, ends by showing the
            // folder's own images list; in that step it is folderData from the enclosing let, not
            // the repo list.
            folderObserver = Observer<ArrayList<Image>> { images ->

                folderAllImages = images.filter {
                    it.originalSize >= ImagesRepo.MIN_SIZE_TO_COMPRESS && ImageHelper.originalExist(
                        it
                    )
                }

                folderAllImages = it.images
                sectionAdapter.setImages(folderAllImages)
            }.also { observer -> viewModel.images.observe(this, observer) }

        } ?: run {

            requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility = View.GONE

            // Emptying folderAllImages means a search now finds nothing until a folder is opened
            // again.
            folderAllImages = arrayListOf()
            sectionAdapter.setImages(folderAllImages)
        }
    }

    /**
     * Holds the fragment so that a tapped folder tile can call openFolder.
     */
    class FolderAdapter(val albumsimagesFragment: AlbumsImagesFragment) :
        RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {
        class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view)

        class FolderData(
            var title: String, val path: String, var images: ArrayList<Image> = arrayListOf()
        )

        /**
         * Only assigning a new list redraws the tiles; changing the list in place sends no
         * notification.
         */
        var folders: ArrayList<FolderData> = arrayListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            return FolderViewHolder(View.inflate(parent.context, R.layout.recycler_folder, null))
        }

        override fun getItemCount(): Int {
            return folders.size
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val folderData = folders[position]
            holder.itemView.apply {
                findViewById<ImageView>(R.id.folderImage).glideSmall(folderData.path)
                findViewById<TextView>(R.id.folderTitle).text = folderData.title
                // Shows the count in parentheses, e.g. (12) for a folder of twelve images.
                findViewById<TextView>(R.id.imagesCount).text = "(${folderData.images.size})"
                setOnClickListener {
                    albumsimagesFragment.openFolder(folderData)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Passes every activity result to the SDCardPermission made in onDelete, if one exists.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }
}
