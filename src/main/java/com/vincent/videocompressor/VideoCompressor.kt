package com.vincent.videocompressor

/**
 * Has no members, so every instance is stateless and interchangeable.
 */
class VideoCompressor {
}
