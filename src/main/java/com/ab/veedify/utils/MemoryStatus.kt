/*
 * Reports free and total bytes for the data partition and the primary external storage by reading
 * StatFs block counts, and turns byte counts into readable strings. Each getter builds a fresh
 * StatFs on every read, so values reflect the moment of access and nothing is cached. The external
 * getters depend on the mount check and fall back to the ERROR sentinel, which the gigabyte
 * properties then divide like any other value. The two formatters are independent: one scales by
 * powers of 1000 with two decimals, the other by powers of 1024 with truncating integer division
 * and thousands separators.
 */
package com.ab.veedify.utils

import android.os.Environment
import android.os.StatFs
import java.util.Locale

object MemoryStatus {
          // Returned by the external storage queries when no external storage is mounted
          const val ERROR = -1
          /**
           * Only the fully mounted read-write state counts, so read-only or removed storage makes
           * the external queries return ERROR.
           */
          private val externalMemoryAvailable: Boolean
                    get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

          private val availableExternalMemorySize: Long
                    get() {
                              if (externalMemoryAvailable) {
                                        val path = Environment.getExternalStorageDirectory()
                                        val stat = StatFs(path.path)
                                        val blockSize = stat.blockSizeLong
                                        val availableBlocks = stat.availableBlocksLong
                                        // Available blocks times block size, both Long, so large
                                        // volumes do not overflow Int.
                                        return availableBlocks * blockSize
                              } else {
                                        return ERROR.toLong()
                              }
                    }

          private val totalExternalMemorySize: Long
                    get() {
                              if (externalMemoryAvailable) {
                                        val path = Environment.getExternalStorageDirectory()
                                        val stat = StatFs(path.path)
                                        val blockSize = stat.blockSizeLong
                                        val totalBlocks = stat.blockCountLong
                                        // Whole capacity of the volume, counting every block
                                        // rather than only the available ones.
                                        return totalBlocks * blockSize
                              } else {
                                        return ERROR.toLong()
                              }
                    }

          val availableInternalMemorySize: Long
                    get() {
                              // The data partition is queried without any mount check, unlike the
                              // external getters.
                              val path = Environment.getDataDirectory()
                              val stat = StatFs(path.path)
                              val blockSize = stat.blockSizeLong
                              val availableBlocks = stat.availableBlocksLong
                              return availableBlocks * blockSize
                    }
          val totalInternalMemorySize: Long
                    get() {
                              val path = Environment.getDataDirectory()
                              val stat = StatFs(path.path)
                              val blockSize = stat.blockSizeLong
                              val totalBlocks = stat.blockCountLong
                              return totalBlocks * blockSize
                    }
          /**
           * Binary gigabytes: the divisor is 1024^3 = 1,073,741,824, which still fits in Int
           * before conversion. When external storage is not mounted the -1 sentinel comes through
           * as about -9.3e-10, so a negative result marks that case.
           */
          val extGbAvailable: Double
                    get() = availableExternalMemorySize.toDouble() / (1024 * 1024 * 1024).toDouble()

          /**
           * Same conversion as extGbAvailable, applied to the total size and with the same
           * negative result when unmounted.
           */
          val extGbTotal: Double
                    get() = totalExternalMemorySize.toDouble() / (1024 * 1024 * 1024).toDouble()

          /**
           * Decimal units, unlike formatSizeBinary: 1,500,000,000 gives "1.50 GB" and 2,500,000
           * gives "2.50 MB".
           */
          fun formatSize(size:Long): String {
                    var suffix: String? = null
                    var scaled = size.toDouble()

                    // Everything below one million bytes lands in the KB branch, so 500 bytes
                    // becomes "0.50 KB".
                    if (scaled >= 1000000000) {
                              scaled /= 1000000000.0
                              suffix = "GB"
                    } else if (scaled >= 1000000) {
                              scaled /= 1000000.0
                              suffix = "MB"
                    } else {
                              scaled /= 1000.0
                              suffix = "KB"
                    }
                    // An exact zero is printed without decimals, so 0 bytes gives "0 KB" rather
                    // than "0.00 KB".
                    return if (scaled == 0.0) {
                              String.format(Locale.ENGLISH, "%.0f", scaled) + " " + suffix
                    } else {
                    String.format(Locale.ENGLISH, "%.2f", scaled) + " " + suffix
                    }
          }
          /**
           * Binary units with truncation, no space before the suffix and nothing above MB:
           * 1,572,864,000 bytes becomes 1,536,000 KB, then 1500 MB, printed as "1,500MB"; values
           * under 1024 get no suffix, so 500 gives "500".
           */
          fun formatSizeBinary(size:Long): String {
                    var size = size
                    var suffix: String? = null

                    if (size >= 1024) {
                              suffix = "KB"
                              size /= 1024
                              if (size >= 1024) {
                                        suffix = "MB"
                                        size /= 1024
                              }
                    }

                    val resultBuffer = StringBuilder(size.toString())

                    // insert a comma between every group of three digits
                    var commaOffset = resultBuffer.length - 3
                    // For "1234567" the offset is 4 and then 1, giving "1234,567" and then
                    // "1,234,567"; inserting from the right keeps the smaller offsets pointing at
                    // the same digits.
                    while (commaOffset > 0) {
                              resultBuffer.insert(commaOffset, ',')
                              commaOffset -= 3
                    }

                    if (suffix != null) resultBuffer.append(suffix)
                    return resultBuffer.toString()
          }
}
