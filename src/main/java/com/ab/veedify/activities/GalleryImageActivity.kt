/*
 * Shows a horizontal, snapping list of images taken from the shared ImagesRepo.galleryImages
 * LiveData, starting at the intent's "position" extra, and lets the user rotate, delete or share
 * the image on screen. The "isCompressed" extra decides whether the displayed pictures, the info
 * panel and every action use each image's compressed or original file. The page-change listener
 * refreshes the name, size and resolution panel; resolution is read from EXIF on the IO dispatcher
 * and posted back to the main thread. Rotation rewrites the file in place and rescans it, while
 * deletion of an SD-card file may first go through SDCardPermission, whose result comes back
 * through onActivityResult.
 */
package com.ab.veedify.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.ImageCompress
import com.ab.veedify.database.entities.Image
import com.ab.veedify.repos.ImagesRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.MemoryStatus
import com.ab.veedify.utils.SnappyRecyclerView
import com.ab.veedify.utils.formatSize
import com.ab.veedify.utils.glideLarge
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryImageActivity : AppCompatActivity() {

    /**
     * Set once from the intent before the adapter is attached; the adapter, the info panel and all
     * three actions branch on it, so it must not change while the screen is showing.
     */
    private var isCompressed = false
    /**
     * Kept as a field so onActivityResult can hand the permission result to the flow started by a
     * delete; stays null until an SD-card delete needs it.
     */
    private var sdCardPermission: SDCardPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_image)

        FirebaseAnalytics.getInstance(this).logEvent("ImageViewing", null)

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        isCompressed = intent.getBooleanExtra("isCompressed",false)

        val adapter = Adapter()
        findViewById<SnappyRecyclerView>(R.id.recycler).let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            it.adapter = adapter
            it.setOnPageChangeListener(object : SnappyRecyclerView.OnPageChangeListener{
                override fun onChange(position: Int) {
                    var currentItem = position

                    // A position of -1 means the listener supplied none, so the first visible item
                    // from the layout manager is used instead.
                    if (currentItem==-1){
                        currentItem = findViewById<SnappyRecyclerView>(R.id.recycler).let {
                            val linearLayoutManager = it.layoutManager as LinearLayoutManager
                            linearLayoutManager.findFirstVisibleItemPosition()
                        }
                    }

                    // Guards the index, since the list can be empty or shorter than the old
                    // position after a new list is posted, for example the empty list posted in
                    // onDestroy.
                    if (adapter.images.isNotEmpty() && currentItem < adapter.images.size){

                        val image = adapter.images[currentItem]


                        val imageUri = Uri.fromFile(if(!isCompressed) File(image.originalPath) else File(image.compressedPath))

                        if (!isCompressed){
                            findViewById<TextView>(R.id.imageName).text = image.originalName ?: ""
                            findViewById<TextView>(R.id.imageSize).text = MemoryStatus.formatSize(image.originalSize)
                            // The compressed-size row shows only when the image is flagged
                            // compressed and has a positive size; otherwise it is hidden so a
                            // value from a previous page does not stay on screen.
                            if (image.compressed && image.compressedSize>0){
                                findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.compressedSize).text = MemoryStatus.formatSize(image.compressedSize)
                            }else{
                                findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.GONE
                            }
                        }else{
                            // In compressed mode the name comes from the compressed file, while
                            // the main size row still shows originalSize and the compressed row is
                            // always shown next to it.
                            findViewById<TextView>(R.id.imageName).text = image.compressedName ?: ""
                            findViewById<TextView>(R.id.imageSize).text = formatSize(image.originalSize)

                            findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.compressedSize).text = MemoryStatus.formatSize(image.compressedSize)
                        }

                        try {
                            // Opening the file for EXIF runs on the IO dispatcher, and only the
                            // text update switches to Main. Missing tags read as 0, giving "0 x
                            // 0", and a failed read leaves the previous page's resolution text in
                            // place.
                            GlobalScope.launch(Dispatchers.IO) {

                                try {
                                    val exifInterface = contentResolver.openInputStream(imageUri)!!.use { ExifInterface(it) }
                                    val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,0)
                                    val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,0)

                                    withContext(Dispatchers.Main){
                                        findViewById<TextView>(R.id.imageResolution).text = "$width x $height"
                                    }
                                }catch (e:Exception){
                                    e.printStackTrace()
                                }
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }


                    }
                }
            })
        }

        // The ViewModel's LiveData is the repo's own object, so every post to
        // ImagesRepo.galleryImages replaces the adapter list and scrolls back to the same
        // "position" extra each time, not only on first load.
        ViewModelProvider(this).get(ViewModel::class.java).images.observe(this, Observer {
            adapter.images = it
            findViewById<SnappyRecyclerView>(R.id.recycler).scrollToPosition(intent.getIntExtra("position", 0))
        })

        findViewById<ImageView>(R.id.rotateImageButton).setOnClickListener { v ->

            val currentItem = findViewById<SnappyRecyclerView>(R.id.recycler).let {
                val linearLayoutManager = it.layoutManager as LinearLayoutManager
                linearLayoutManager.findFirstVisibleItemPosition()
            }

            // findFirstVisibleItemPosition returns -1 when nothing is laid out; getOrNull then
            // gives null and the click does nothing. The same lookup is used by the delete and
            // share buttons.
            val image = adapter.images.getOrNull(currentItem) ?: return@setOnClickListener

            GlobalScope.launch(Dispatchers.Main) {
                val bitmapFile = File(if(isCompressed)  image.compressedPath else image.originalPath)
                // The loading overlay is shown on the main thread and hidden only after rotate
                // returns, because rotate suspends while the file work runs on the IO dispatcher;
                // a file that can't be read or decoded is left as it is.
                findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
                try {
                    rotate(bitmapFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                // Rewriting the file gives it the current time as its modification time; this sets
                // it back to the image's created value.
                bitmapFile.setLastModified(image.created)
                // Rebinding just this page makes onBindViewHolder load the rewritten file again
                // without redrawing the other pages.
                adapter.notifyItemChanged(currentItem)
            }

        }

        findViewById<ImageView>(R.id.deleteImageButton).setOnClickListener {

            val currentItem = findViewById<SnappyRecyclerView>(R.id.recycler).let {
                val linearLayoutManager = it.layoutManager as LinearLayoutManager
                linearLayoutManager.findFirstVisibleItemPosition()
            }

            val image = adapter.images.getOrNull(currentItem) ?: return@setOnClickListener


            val dialogView = View.inflate(this, R.layout.dialog_delete, null)
            AlertDialog.Builder(this).also { it.setView(dialogView) }.create().apply {
                // The window background is made transparent so only the inflated dialog layout is
                // drawn.
                window?.also {
                    it.setBackgroundDrawable(
                        ColorDrawable(
                            ContextCompat.getColor(
                                this@GalleryImageActivity,
                                android.R.color.transparent
                            )
                        )
                    )
                }
                show()
                dialogView.findViewById<TextView>(R.id.titleTv).text =
                    getString(R.string.delete_images)
                dialogView.findViewById<TextView>(R.id.messageTv).text =
                    getString(R.string.are_you_sure_you_want_to_delete_selected_images)

                dialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
                    dismiss()

                    GlobalScope.launch(Dispatchers.Main) {
                        this@GalleryImageActivity.findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
                        val path = if(isCompressed) image.compressedPath else image.originalPath

                        // When the file is on the SD card and AppDataHelper.sdCardPath is still
                        // null, both the delete and the hiding of the overlay run in the callback
                        // given to SDCardPermission, so the overlay stays up until that flow
                        // finishes; otherwise the file is deleted right away.
                        if (ImageCompress.isFromSDCard(this@GalleryImageActivity, File(path))
                            && AppDataHelper.sdCardPath == null
                        ) {
                            sdCardPermission = SDCardPermission(this@GalleryImageActivity, this@GalleryImageActivity) {
                                ImagesRepo.deleteGalleryImage(dialogView.context, path)
                                this@GalleryImageActivity.findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                            }
                        } else {
                            ImagesRepo.deleteGalleryImage(dialogView.context, path)
                            this@GalleryImageActivity.findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                        }
                    }
                }

                dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                    dismiss()
                }
            }
        }

        findViewById<ImageView>(R.id.shareImageButton).setOnClickListener { v ->

            val currentItem = findViewById<SnappyRecyclerView>(R.id.recycler).let {
                val linearLayoutManager = it.layoutManager as LinearLayoutManager
                linearLayoutManager.findFirstVisibleItemPosition()
            }

            val image = adapter.images.getOrNull(currentItem) ?: return@setOnClickListener

            val sharingIntent = Intent(Intent.ACTION_SEND)
            // The shared stream is a file Uri for the same path the other actions use, chosen by
            // isCompressed.
            sharingIntent.type = "image/jpg"

            sharingIntent.putExtra(
                Intent.EXTRA_STREAM, Uri.fromFile(
                    File(
                        if(isCompressed)  image.compressedPath else image.originalPath
                    )
                )
            )

            startActivity(
                Intent.createChooser(
                    sharingIntent,
                    getString(R.string.share_image_using)
                )
            )
        }

        findViewById<ImageView>(R.id.showHideInfo).setOnClickListener {
            findViewById<LinearLayout>(R.id.infoLayout).also {
                // Toggles the info panel between VISIBLE and GONE; any other state is treated as
                // hidden and becomes VISIBLE.
                it.visibility = if(it.visibility==View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Converts the EXIF orientation to degrees (ROTATE_90/180/270 give 90/180/270, anything else
     * including the default 1 gives 0), adds 90, decodes the whole file, rotates the pixels and
     * writes them back over the same file as JPEG quality 100. For example, orientation ROTATE_90
     * gives 180, so the saved pixels are turned 180 degrees, and a plain image is turned 90. The
     * rewritten JPEG carries no orientation tag, so the next call reads 1 and turns it by another
     * 90.
     */
    private suspend fun rotate(file: File) {
            withContext(Dispatchers.IO) {
                val inputStream = FileInputStream(file)
                val exif = ExifInterface(inputStream)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                var rotationAngle = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }

                rotationAngle += 90 //we need to add 90 degree because we want to rotate it to 90 degree more.

                val bitmap = contentResolver.openInputStream(
                    Uri.fromFile(
                        file
                    )
                )!!.use { stream -> BitmapFactory.decodeStream(stream) }
                val matrix = Matrix().apply { postRotate(rotationAngle.toFloat()) }
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height,
                    matrix, true
                )
                // Opening a FileOutputStream empties the file, so this happens only after the
                // rotated bitmap is fully built in memory; a failure before this line leaves the
                // file as it was.
                val fos = FileOutputStream(file)
                rotatedBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    fos
                ) //100 to keep full quality of the image
                fos.close()
                inputStream.close()

                // Both bitmaps are recycled once the JPEG is written, since nothing else holds
                // them and full-size pixel buffers are large.
                bitmap.recycle()
                rotatedBitmap.recycle()
                // Asks the media scanner to re-index the rewritten path so other apps see the new
                // content; the callback only prints the scanned path and Uri.
                MediaScannerConnection.scanFile(
                    this@GalleryImageActivity, arrayOf(
                        file.path
                    ), null
                ) { path, uri ->
                    println("Path : $path , Uri: $uri")
                }
            }


    }

    override fun onDestroy() {
        // The shared gallery list is emptied when the screen goes away for good (not when it is
        // recreated for a configuration change), so the next viewer starts from an empty list
        // until a new one is posted.
        if (!isChangingConfigurations) ImagesRepo.galleryImages.postValue(arrayListOf())
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded when a permission flow exists; SDCardPermission decides which
        // request codes belong to it.
        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

    class ViewModel : androidx.lifecycle.ViewModel() {
        /**
         * Holds a reference to ImagesRepo.galleryImages itself rather than a copy, so posts made
         * by the repo elsewhere reach this screen.
         */
        var images: MutableLiveData<List<Image>> = ImagesRepo.galleryImages
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        var images: List<Image> = arrayListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(View.inflate(parent.context, R.layout.recycler_gallery_image, null).apply {
                // Each item fills the RecyclerView in both directions, so one image occupies a
                // whole page for the snapping scroll.
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })

        override fun getItemCount() = images.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val image = images[position]

            // The same isCompressed choice as the info panel and the actions, so the picture shown
            // matches the file that would be rotated, deleted or shared.
            val path = if (!isCompressed) image.originalPath
            else image.compressedPath

            holder.itemView.apply {
                findViewById<ImageView>(R.id.imageView).apply {
                    this.glideLarge(path,true)
                }
            }
        }

    }
}
