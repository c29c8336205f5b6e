/*
 * Shows original images in a three-column grid grouped into sections, and lets the user search,
 * select, compress, delete or share them. Image lists come from the repository's shared LiveData
 * through the nested ViewModel. The observer filters that list into allImages and hands it to the
 * adapter, and searchImages narrows allImages further. Selection state lives in the adapter, so
 * each action copies selectedImages before clearing the selection. An SD-card permission helper
 * made during a delete is kept in a field so that onActivityResult can pass results to it.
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
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OriginalImagesFragment : Fragment() {
    /**
     * Replaced on every observer update. searchImages filters this list, so a search always works
     * on the latest filtered set.
     */
    private var allImages: List<Image> = emptyList()
    /**
     * Assigned only in searchImages. Reading it before the first search throws.
     */
    private lateinit var filteredImages: List<Image>

    companion object {
        fun newInstance(): OriginalImagesFragment {
            return OriginalImagesFragment()
        }
    }

    /**
     * Set only on the delete path that needs SD-card access, and read in onActivityResult.
     */
    private var sdCardPermission: SDCardPermission? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orignal_images, container, false)
    }

    /**
     * Created in onActivityCreated. onBackPressed checks isInitialized because it may run before
     * that.
     */
    private lateinit var sectionAdapter: ImagesSectionAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        sectionAdapter = ImagesSectionAdapter(this)
        val layoutManager = GridLayoutManager(requireActivity(), 3)
        // Section headers take the whole row, images one column each
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With a span count of 3, a header at position 0 fills the row and the next three
                // images share one row.
                return if (sectionAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) 3 else 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.orignalImagesRecyclerview).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.orignalImagesRecyclerview).adapter =
            sectionAdapter

        // The observer is bound to the fragment's own lifecycle, not the view's. The ViewModel
        // only exposes the repository's shared LiveData.
        ViewModelProvider(this).get(ViewModel::class.java).images.observe(
            this,
            Observer { list ->
                allImages = ArrayList(list.filter { image ->
                    image.originalSize >= ImagesRepo.MIN_SIZE_TO_COMPRESS && ImageHelper.originalExist(
                        image
                    )
                })
                // Sends the full filtered list to the adapter, so a new update replaces any search
                // results on screen.
                sectionAdapter.setImages(allImages)
                // The placeholder is in the activity's layout. The safe calls skip this when there
                // is no activity or no such view.
                activity?.findViewById<ImageView>(R.id.imagesPlaceHolder)?.apply {
                    if (allImages.isEmpty()) {
                        setImageResource(R.drawable.ic_placeholder)
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
            })


    }


    fun searchImages() {
        // takeIf turns an empty trimmed query into null, and a null query shows all images.
        val searchedText =
            activity?.findViewById<EditText>(R.id.queryTv)?.text.toString().trim()
                .takeIf { it != "" }

        filteredImages = if (searchedText != null) {
            // Before the first observer update allImages is empty, so nothing matches.
            allImages.filter { image ->
                File(image.originalName).nameWithoutExtension.contains(
                    searchedText,
                    true
                )
            }
        } else {
            allImages
        }
        sectionAdapter.setImages(filteredImages)
    }

    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(text)
    }

    fun onSelection(start: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(start)
    }

    fun onCompressClick() {
        Log.d("TAG", "Testing Orignal Images Fragment")
        // The clone hands the repository its own copy before clearSelection runs. The extra tells
        // CompressingImagesActivity that the images came from a selection.
        ImagesRepo.selectedImages.value = sectionAdapter.selectedImages.clone() as ArrayList<Image>
        sectionAdapter.clearSelection()
        startActivity(
            Intent(
                requireContext(), CompressingImagesActivity::class.java
            ).putExtra("FromSelection", true)
        )
    }

    fun onDelete() {
        // A copy taken now, so clearSelection in the delete handler does not change the list that
        // gets deleted.
        val selectedImages = sectionAdapter.selectedImages.clone() as ArrayList<Image>
        val deleteDialogView = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val deleteAlert = AlertDialog.Builder(requireContext()).apply {
            setView(deleteDialogView)
        }.create()

        // A transparent window background lets the dialog layout's own background show.
        deleteAlert.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.transparent
                )
            )
        )
        deleteAlert.show()
        deleteDialogView.findViewById<TextView>(R.id.titleTv).text =
            getString(R.string.delete_images)
        deleteDialogView.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        deleteDialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
            deleteAlert.dismiss()
            sectionAdapter.clearSelection()
            GlobalScope.launch(Dispatchers.Main) {

                var isFromExternal = false

                // If any one selected path is on the SD card, the whole batch is treated as
                // external.
                selectedImages.map { it.originalPath }.forEach {
                    if (ImageCompress.isFromSDCard(requireContext(), File(it))) {
                        isFromExternal = true
                    }
                }
                // Deletes at once when nothing is external or an SD-card path is already known.
                // Otherwise the delete runs in SDCardPermission's callback, which depends on
                // results passed in through onActivityResult.
                if (!isFromExternal || AppDataHelper.sdCardPath != null) {
                    ImagesRepo.deleteImage(it.context, selectedImages, false)
                } else {
                    sdCardPermission = SDCardPermission(requireContext(), null, this@OriginalImagesFragment) {
                        ImagesRepo.deleteImage(it.context, selectedImages, false)
                    }
                }
            }
        }
        deleteDialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            deleteAlert.dismiss()
        }
        // Runs right after the dialog is shown, not after the user chooses. The button handlers
        // fire later.
        requireActivity().onBackPressed()
    }

    fun onShare() {
        val selectedImages = sectionAdapter.selectedImages.clone() as ArrayList<Image>
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // File Uris are built from each originalPath and sent together as EXTRA_STREAM.
        shareIntent.type = "image/jpeg"
        val list = ArrayList<Uri>()
        selectedImages.forEach { image ->
            list.add(Uri.fromFile(File(image.originalPath)))
        }
        shareIntent.putParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            list
        )
        startActivity(Intent.createChooser(shareIntent, "Share image using"))
        requireActivity().onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The shared select-all button is rebound to this adapter on every resume, and the
        // selection is cleared each time.
        activity!!.findViewById<ImageView>(R.id.selectAll).apply {
            setOnClickListener {
                sectionAdapter.selectAll()
            }
        }
        sectionAdapter.clearSelection()
    }

    private fun updateUI() {
        ImagesRepo.getImagesAsync()
    }

    fun onBackPressed(): Boolean {
        // Returns true only when a selection existed and was cleared, which means the back press
        // was used up here.
        return if (this::sectionAdapter.isInitialized && sectionAdapter.selection) {
            sectionAdapter.clearSelection()
            true
        } else false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on, and the helper decides from requestCode whether it applies.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }


    class ViewModel : androidx.lifecycle.ViewModel() {
        val images: MutableLiveData<ArrayList<Image>> = ImagesRepo.allImages
    }
}
