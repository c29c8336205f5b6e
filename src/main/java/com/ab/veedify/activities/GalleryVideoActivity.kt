/*
 * Shows a set of videos as a full-screen horizontal pager and lets the user view details of, share
 * or delete the one on screen. The list comes from the shared VideosRepo.galleryVideos LiveData
 * through a small ViewModel and is pushed into the adapter, which draws each page with glideLarge.
 * The "isCompressed" intent extra picks whether every page, info field, share and delete uses the
 * compressed or the original path. Page changes reported by SnappyRecyclerView refresh the info
 * panel. Deleting a file on the SD card may first go through SDCardPermission, whose result must
 * be forwarded from onActivityResult.
 */
package com.ab.veedify.activities

import android.content.Intent
import android.graphics.drawable.ColorDrawable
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.veedify.R
import com.ab.veedify.application.AppDataHelper
import com.ab.veedify.background.VideoCompress
import com.ab.veedify.database.entities.Video
import com.ab.veedify.repos.VideosRepo
import com.ab.veedify.sdcardpermission.SDCardPermission
import com.ab.veedify.utils.SnappyRecyclerView
import com.ab.veedify.utils.formatSize
import com.ab.veedify.utils.glideLarge
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class GalleryVideoActivity : AppCompatActivity() {

    /**
     * Read once from the intent in onCreate and false when the extra is absent; binding, the info
     * panel, share and delete all branch on it.
     */
    var isCompressed = false

    /**
     * Kept as a field only so onActivityResult can hand the permission result back to it; it is
     * assigned only when deleting an SD card file with no stored sdCardPath.
     */
    var sdCardPermission: SDCardPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery_video)

        FirebaseAnalytics.getInstance(this).logEvent("VideoViewing", null)

        findViewById<View>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Set before any list reaches the adapter, so the first bind already uses the right path.
        isCompressed = intent.getBooleanExtra("isCompressed", false)

        val adapter = Adapter()
        // The share, delete and page handlers cast this layout manager to LinearLayoutManager, so
        // it has to stay one.
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // A page of -1 falls back to the first visible position; an empty list or a position past
        // the end leaves the panel unchanged.
        findViewById<SnappyRecyclerView>(R.id.recycler).setOnPageChangeListener(object : SnappyRecyclerView.OnPageChangeListener {
            override fun onChange(page: Int) {
                var page = page
                if (page == -1)
                    page = (findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                if (adapter.videos.size == 0)
                        return

                if (page >= adapter.videos.size)
                    return

                val video = adapter.videos.get(page)
                val imageUri = Uri.fromFile(
                    if (isCompressed) File(video.compressedPath)
                    else File(video.originalPath)
                )

                // In original mode the compressed-size row shows only when the video is marked
                // compressed and has a positive size, so a compressed flag with size 0 still hides
                // it.
                if (!isCompressed) {
                    findViewById<TextView>(R.id.imageName).setText(video.originalName ?: "")
                    findViewById<TextView>(R.id.imageSize).setText(formatSize(video.originalSize))

                    if (video.compressed && video.compressedSize > 0) {
                        findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.compressedSize).setText(formatSize(video.compressedSize))
                    } else {
                        findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.imageResolution).setText(VideosRepo.resolution(video.originalPath))
                } else {
                    // In compressed mode the name comes from the compressed file, the main size
                    // row still shows the original size, and the compressed-size row is always
                    // visible; resolution is read from the original path in both modes.
                    findViewById<TextView>(R.id.imageName).setText(video.compressedName ?: "")
                    findViewById<TextView>(R.id.imageSize).setText(formatSize(video.originalSize))

                    findViewById<LinearLayout>(R.id.compressedSizeLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.compressedSize).setText(formatSize(video.compressedSize))

                    findViewById<TextView>(R.id.imageResolution).setText(VideosRepo.resolution(video.originalPath))
                }
            }
        })

        // Every emission replaces the whole list and scrolls back to the "position" extra (0 if
        // missing), not only the first one.
        ViewModelProvider(this).get(ViewModel::class.java).videos.observe(this, Observer {
            // A null value posted to the LiveData throws here.
            adapter.videos = it!!
            findViewById<RecyclerView>(R.id.recycler).scrollToPosition(intent.getIntExtra("position", 0))
        })

        findViewById<ImageView>(R.id.showHideInfo).setOnClickListener {
            findViewById<LinearLayout>(R.id.infoLayout).visibility = if (findViewById<LinearLayout>(R.id.infoLayout).visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        findViewById<ImageView>(R.id.shareImageButton).setOnClickListener {
            // Items fill the pager's width, so the first visible item is the page on screen; if
            // nothing is visible, getOrNull returns null and the click does nothing.
            val firstPosition = (findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val video = adapter.videos.getOrNull(firstPosition) ?: return@setOnClickListener

            val share = Intent(Intent.ACTION_SEND)
            share.type = "video/*"
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(if (isCompressed) video.compressedPath else video.originalPath)))
            startActivity(Intent.createChooser(share, getString(R.string.share_video_using)))
        }

        findViewById<ImageView>(R.id.deleteImageButton).setOnClickListener {
            val firstPosition = (findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val video = adapter.videos.getOrNull(firstPosition) ?: return@setOnClickListener

            val view = View.inflate(this, R.layout.dialog_delete, null)
            val dialog = AlertDialog.Builder(this).setView(view).create()

            // A transparent window background lets the dialog_delete layout's own shape show
            // without the default dialog frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))
            dialog.show()

            view.findViewById<TextView>(R.id.titleTv).text = getString(R.string.delete_videos)
            view.findViewById<TextView>(R.id.messageTv).text = getString(R.string.are_you_sure_you_want_to_delete_selected_videos)

            view.findViewById<TextView>(R.id.delete).setOnClickListener {
                dialog.dismiss()
                // Runs on the main thread so the loading overlay and the delete call touch views
                // safely; nothing here switches to a background dispatcher.
                GlobalScope.launch(Dispatchers.Main) {

                    findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE

                    val path = if (isCompressed) video.compressedPath else video.originalPath

                    // Files on the SD card need write access granted first, unless it was granted already
                    if (VideoCompress.isFromSDCard(this@GalleryVideoActivity, File(path)) && AppDataHelper.sdCardPath == null) {
                        // The delete and the hiding of the overlay move into the callback, so the
                        // overlay stays up until access is granted through the result forwarded in
                        // onActivityResult.
                        sdCardPermission = SDCardPermission(this@GalleryVideoActivity, this@GalleryVideoActivity) {
                            VideosRepo.deleteVideo(view.context, path)
                            findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                        }
                    } else {
                        VideosRepo.deleteVideo(view.context, path)
                        findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                    }
                }
            }

            view.findViewById<TextView>(R.id.cancel).setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    override fun onDestroy() {
        // Clears the shared gallery list so the next opening does not briefly show this session's
        // videos; a recreation for a configuration change keeps it.
        if (!isChangingConfigurations) VideosRepo.galleryVideos.postValue(arrayListOf())
        super.onDestroy()
    }

    /**
     * Every result is passed on; with no permission request pending, sdCardPermission is null and
     * this does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        sdCardPermission?.onResult(requestCode, resultCode, data)
    }

    /**
     * Holds no state of its own and only exposes the repository's LiveData, so the list a new
     * instance sees after a configuration change is the same shared object.
     */
    class ViewModel: androidx.lifecycle.ViewModel() {
        val videos = VideosRepo.galleryVideos
    }

    class Holder(view: View): RecyclerView.ViewHolder(view)

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Any assignment redraws the whole list with notifyDataSetChanged, with no diffing of old
         * and new items.
         */
        var videos : List<Video> = arrayListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = View.inflate(parent.context, R.layout.recycler_gallery_image, null)
            // The view is inflated without a parent, so full-size layout params are set here; each
            // item filling the pager is what makes the first visible position match the current
            // page.
            view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

            return Holder(view)
        }

        override fun getItemCount() = videos.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val video = videos.get(position)
            // Uses the same isCompressed choice as the info panel, so the picture and the details
            // shown describe the same file.
            val imagePath = if (isCompressed) video.compressedPath else video.originalPath
            holder.itemView.findViewById<ImageView>(R.id.imageView).glideLarge(imagePath, true)
        }
    }
}
