/*
 * Decodes the source frame by frame, converts each frame to RGB and halves it by averaging 2×2
 * blocks, then passes it to an H.264 encoder that writes the destination at a fixed rate. The
 * first frame is read before the destination is opened, so a source with no frame returns false
 * without writing anything. Progress is reported after each encoded frame against the track's
 * frame count, and any exception ends the run with false.
 */
package com.vincent.videocompressor

import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import org.jcodec.scale.ColorUtil
import java.io.File
import kotlin.math.roundToInt

/**
 * Re-encodes an H.264 video (MP4) as H.264 at half its width and height, through jcodec.
 */
class VideoCompressor {

    /**
     * Returns false when the source can't be decoded; onProgress gets percentages. Frames are
     * taken without the decoder's padding (a 1080-line video decodes as 1088 lines).
     */
    fun compress(source: File, destination: File, onProgress: (Double) -> Unit): Boolean {
        return try {
            NIOUtils.readableChannel(source).use { input ->
                val grab = FrameGrab.createFrameGrab(input)
                val meta = grab.videoTrack.meta
                val total = meta.totalFrames.coerceAtLeast(1)
                // The frame rate is frames over seconds, rounded: 300 frames in 10.0 s gives 30. A
                // zero or negative duration falls back to 25.
                val fps = if (meta.totalDuration > 0) (total / meta.totalDuration).roundToInt() else 25
                // Returning here exits the use block, so the input channel is closed.
                var frame = grab.nativeFrame?.cropped() ?: return false
                NIOUtils.writableChannel(destination).use { output ->
                    val encoder = SequenceEncoder.createWithFps(output, Rational.R(fps.coerceAtLeast(1), 1))
                    var count = 0
                    while (true) {
                        encoder.encodeNativeFrame(halfSizeRgb(frame))
                        // Total was raised to at least 1, so this never divides by zero.
                        onProgress(100.0 * ++count / total)
                        // A null frame means the stream has ended and stops the loop.
                        frame = grab.nativeFrame?.cropped() ?: break
                    }
                    // finish must run after the last frame to complete the output.
                    encoder.finish()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun halfSizeRgb(frame: Picture): Picture {
        val rgb = Picture.create(frame.width, frame.height, ColorSpace.RGB)
        ColorUtil.getTransform(frame.color, ColorSpace.RGB).transform(frame, rgb)
        // Even sizes, as the encoder's 4:2:0 planes need
        val width = (frame.width / 2) and 1.inv()
        val height = (frame.height / 2) and 1.inv()
        // A 1366-pixel width halves to 683, which rounds down to 682.
        val half = Picture.create(width, height, ColorSpace.RGB)
        val src = rgb.getPlaneData(0)
        val dst = half.getPlaneData(0)
        for (y in 0 until height) {
            for (x in 0 until width) {
                for (c in 0 until 3) {
                    // Each output pixel averages the block at (2x, 2y) in the interleaved
                    // three-bytes-per-pixel plane, and bottom is the same position one row lower.
                    val top = (2 * y * frame.width + 2 * x) * 3 + c
                    val bottom = top + frame.width * 3
                    // The average of four byte values stays within byte range, for example 10, 20,
                    // 30 and 40 give 25.
                    dst[(y * width + x) * 3 + c] =
                        ((src[top] + src[top + 3] + src[bottom] + src[bottom + 3]) / 4).toByte()
                }
            }
        }
        return half
    }
}
