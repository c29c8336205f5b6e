/*
 * Shows the stored compressed images in a three-column sectioned grid and lets the user share,
 * delete and search them. onActivityCreated builds the adapter and grid, and onResume then clears
 * the selection and calls updateUI. updateUI removes database records whose compressed file or
 * document is gone, reloads the rest into the adapter and shows or hides the placeholder.
 * allImages, set by updateUI, is the list that searchImages filters; share and delete act on a
 * copy of the adapter's selection. Selection state and text go to the hosting DashboardActivity,
 * and onActivityResult passes results to any pending SD card permission request.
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
import com.ab.veedify.adapter.ImagesSectionAdapter
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.ImageHelper
import com.ab.veedify.database.entities.Image
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.isTreePath
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CompressedImagesFragment : Fragment() {

    private lateinit var sectionAdapter: ImagesSectionAdapter
    /**
     * Created only when a delete touches the SD card while no SD card path is stored, and kept so
     * onActivityResult can pass the result back to it.
     */
    private var sdCardPermission: SDCardPermission? = null
    /**
     * Holds the last search result; it is written by searchImages and not read anywhere in this
     * class.
     */
    private lateinit var filteredImages: List<Image>
    /**
     * Assigned only in updateUI, so searchImages would throw if it ran before the first updateUI.
     */
    private lateinit var allImages: List<Image>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compressed_images, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached again on each resume, replacing the one set in
        // onActivityCreated, and the selection is cleared so the grid reopens with nothing
        // selected.
        val selectAll = requireActivity().findViewById<ImageView>(R.id.selectAll)
        selectAll.setOnClickListener {
            sectionAdapter.selectAllCompressed()
        }
        sectionAdapter.clearSelection()
        updateUI()
    }

    fun updateUI() {
        // Tree paths are checked through DocumentFile and other paths through File; if fromTreeUri
        // returns null, the record is kept.
        for (image in ImageHelper.getCompressedImages()) {
            if (image.compressedPath.isTreePath()) {
                val documentFile = DocumentFile.fromTreeUri(
                    context!!,
                    Uri.parse(image.compressedPath)
                )
                if (documentFile != null && !documentFile.exists()) {
                    ImageHelper.deleteImage(image.compressedPath)
                }
            } else {
                val file = File(image.compressedPath)
                if (!file.exists()) {
                    ImageHelper.deleteImage(image.compressedPath)
                }
            }
        }

        // The list is fetched again after pruning, because the loop above worked on a list taken
        // before any records were deleted.
        allImages = ImageHelper.getCompressedImages()
        sectionAdapter.setImages(allImages)

        val imagesPlaceHolder = requireActivity().findViewById<ImageView>(R.id.imagesPlaceHolder)
        // The activity layout may not contain the placeholder, so a null view is skipped.
        if (imagesPlaceHolder != null) {
            if (allImages.isEmpty()) {
                imagesPlaceHolder.setImageResource(R.drawable.ic_placeholder)
                imagesPlaceHolder.visibility = View.VISIBLE
            } else {
                imagesPlaceHolder.visibility = View.GONE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        sectionAdapter = ImagesSectionAdapter(this, isCompressed = true)
        val layoutManager = GridLayoutManager(requireActivity(), 3)
        // For example, a header at position 0 spans all three columns, and the images at positions
        // 1 to 3 then share the next row at span 1 each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Section headers take the whole row
                return if (sectionAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) 3 else 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.compressedImagesRecyclerview).apply {
            this.layoutManager = layoutManager
            adapter = sectionAdapter
        }
        val selectAll = requireActivity().findViewById<ImageView>(R.id.selectAll)
        selectAll.setOnClickListener {
            sectionAdapter.selectAllCompressed()
        }
    }

    fun onSelection(isSelection: Boolean) {
        (requireActivity() as DashboardActivity).onSelection(isSelection)
    }

    fun updateText(text: String) {
        (requireActivity() as DashboardActivity).onUpdateText(
            text
        )
    }

    fun onShare() {
        // The selection is copied into a new list so that later changes in the adapter do not
        // affect the share.
        val shareImages = ArrayList(sectionAdapter.selectedImages)
        val uris = ArrayList<Uri>()
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "image/jpg"
        for (shareImage in shareImages) {
            val file = File(shareImage.compressedPath)
            // A tree path is already a document URI, which the receiver reads through the grant
            // below; a plain file goes out as a file URI.
            uris.add(if (shareImage.compressedPath.isTreePath()) Uri.parse(shareImage.compressedPath)
                else Uri.fromFile(file))
        }
        // Every selected image becomes one URI in the EXTRA_STREAM list that ACTION_SEND_MULTIPLE
        // expects.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share image using"))
        // The back press runs as soon as the chooser is started, not after the user picks a
        // target.
        requireActivity().onBackPressed()
    }

    fun onDelete() {
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val dialogView: View = View.inflate(requireContext(), R.layout.dialog_delete, null)
        val builder = AlertDialog.Builder(requireContext()).setView(dialogView)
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
        dialogView.findViewById<TextView>(R.id.titleTv).text = getString(R.string.delete_images)
        dialogView.findViewById<TextView>(R.id.messageTv).text =
            getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        dialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
            dialog.dismiss()
            sectionAdapter.clearSelection()
            GlobalScope.launch(Dispatchers.Main) {
                // The flag becomes true if any original path is on the SD card, and the loop
                // checks every path without stopping early.
                var isFromSDCard = false
                val originalPaths = selectedImages.map { it.originalPath }
                for (originalPath in originalPaths) {
                    if (ImageCompress.isFromSDCard(requireContext(), File(originalPath))) {
                        isFromSDCard = true
                    }
                }
                if (isFromSDCard) {
                    // With no stored SD card path, the deletion waits for the permission callback,
                    // but updateUI runs at once, before that grant arrives.
                    if (AppDataHelper.sdCardPath == null) {
                        sdCardPermission = SDCardPermission(requireContext(), onGranted = {
                            ImagesRepo.deleteImage(it.context, selectedImages, true)
                        }, fragment = this@CompressedImagesFragment)
                        updateUI()
                    } else {
                        ImagesRepo.deleteImage(it.context, selectedImages, true)
                        updateUI()
                    }
                } else {
                    ImagesRepo.deleteImage(it.context, selectedImages, true)
                    updateUI()
                }
            }
        }
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        // This back press runs right after the dialog is shown, before the user confirms or
        // cancels.
        requireActivity().onBackPressed()
    }

    fun searchImages() {
        // The query is trimmed and a blank one becomes null, which restores the full list; for
        // example, "  cat " becomes "cat".
        val query = (activity?.findViewById<EditText>(R.id.queryTv)?.text).toString().trim()
            .takeIf { it != "" }
        filteredImages = if (query != null) {
            allImages.filter {
                // Matching uses the original name without its extension and ignores case, so "cat"
                // matches "Cat_01.jpg" but "jpg" does not match "photo.jpg".
                File(it.originalName).nameWithoutExtension.contains(
                    query,
                    ignoreCase = true
                )
            }
        } else {
            allImages
        }
        sectionAdapter.setImages(filteredImages)
    }

    /**
     * Returns true only when an active selection was cleared, so the caller knows the back press
     * was used up; the isInitialized check covers a back press before onActivityCreated.
     */
    fun onBackPressed(): Boolean {
        if (::sectionAdapter.isInitialized) {
            if (sectionAdapter.selection) {
                sectionAdapter.clearSelection()
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is passed on only if a delete has created a permission request.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }


    companion object {
        fun newInstance() =
            CompressedImagesFragment()
    }
}
