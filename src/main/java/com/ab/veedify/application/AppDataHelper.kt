/*
 * Typed settings backed by the app's shared preferences, covering backup, sync, save location,
 * schedule and NAS settings. Each property reads or writes its key through Prefs on every access,
 * so nothing is cached in memory. Structured values such as the NAS config and backup days are
 * stored as Gson JSON strings. Fixed arrays provide hour labels and interval choices that are
 * looked up by position.
 */
package com.ab.veedify.application

import com.ab.veedify.dtos.NASConfig
import com.ab.veedify.utils.Prefs
import com.ab.veedify.utils.WIFI
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar

object AppDataHelper {
    private const val BACK_UP_ON = "BackUpOn"
    private const val B_UP_DAYS = "BackUpDays"
    private const val B_UP_HOUR = "BackUpHour"
    private const val AUTO_SYNC = "AutoSync"
    private const val GOOGLE_CONNECTED = "GoogleConnected"
    private const val ONEDRIVE_CONNECTED = "OneDriveConnected"
    private const val SAVE_STRATEGY = "SaveStrategy"
    private const val SAVE_LOCATION = "SaveLocation"
    private const val SAVE_LOCATION_PATH = "SaveLocationPath"
    private const val DCIM_PATH = "DCIMPath"
    private const val SYNC_STRATEGY = "SyncStrategy"
    private const val OUTPUT_OPTION = "OutputOption"
    private const val BACKUP_STRATEGY = "BackupStrategy"
    private const val SCHEDULE_FOR = "ScheduleFor"
    private const val NAS_CONFIG = "NasConfig"

    // One hour in milliseconds
    private const val ONE_HOUR = 3_600_000L

    /**
     * Values stored by outputOption, which defaults to KEEP_ORIGINAL.
     */
    const val KEEP_ORIGINAL = 0
    const val REPLACE_ORIGINAL = 1

    /**
     * Values stored by scheduleFor, which defaults to SCHEDULE_FOR_VIDEOS (1).
     */
    const val SCHEDULE_FOR_VIDEOS = 1
    const val SCHEDULE_FOR_IMAGES = 2
    const val SCHEDULE_FOR_BOTH = 3

    /**
     * Values stored by saveLocation, which defaults to DEFAULT_DIR (0).
     */
    const val DEFAULT_DIR = 0
    const val APP_DIR = 1
    const val CUSTOM_DIR = 2

    private const val AUTO_COMPRESS_DEFAULT = true
    private const val AUTO_SYNC_DEFAULT = false

    /**
     * Monday-first order, so an array index is not the Calendar value: index 0 holds MONDAY (2)
     * and index 6 holds SUNDAY (1).
     */
    val weekDays = arrayOf(
        Calendar.MONDAY,
        Calendar.TUESDAY,
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY
    )

    /**
     * Parallel to daysHr, so the same index names the same hour in both, e.g. index 13 is "01:00
     * PM" here and "13:00" there; backupHrShow depends on this alignment.
     */
    val daysHrShow = arrayOf(
        // 12 Hours System
        "12:00 AM",
        "01:00 AM",
        "02:00 AM",
        "03:00 AM",
        "04:00 AM",
        "05:00 AM",
        "06:00 AM",
        "07:00 AM",
        "08:00 AM",
        "09:00 AM",
        "10:00 AM",
        "11:00 AM",
        "12:00 PM",
        "01:00 PM",
        "02:00 PM",
        "03:00 PM",
        "04:00 PM",
        "05:00 PM",
        "06:00 PM",
        "07:00 PM",
        "08:00 PM",
        "09:00 PM",
        "10:00 PM",
        "11:00 PM",
    )

    val daysHr = arrayOf(
        // 24 Hours System
        "00:00",
        "01:00",
        "02:00",
        "03:00",
        "04:00",
        "05:00",
        "06:00",
        "07:00",
        "08:00",
        "09:00",
        "10:00",
        "11:00",
        "12:00",
        "13:00",
        "14:00",
        "15:00",
        "16:00",
        "17:00",
        "18:00",
        "19:00",
        "20:00",
        "21:00",
        "22:00",
        "23:00",
    )

    /**
     * Six choices: 900,000 ms (15 minutes), 1 h, 6 h, 12 h, 18 h and 86,400,000 ms (24 h).
     */
    val intervalsMillis = arrayOf(
        ONE_HOUR / 4,
        ONE_HOUR,
        6 * ONE_HOUR,
        12 * ONE_HOUR,
        18 * ONE_HOUR,
        ONE_HOUR * 24,
    )

    /**
     * A missing key reads as null, and assigning null removes the key instead of storing JSON.
     * Each read deserialises a new object, so changing its fields persists nothing until it is
     * assigned back.
     */
    var nas: NASConfig?
        get() {
            val nas = Prefs.getString(NAS_CONFIG, null)
            return if (nas != null) {
                Gson().fromJson(nas, NASConfig::class.java)
            } else {
                null
            }
        }
        set(value) {
            if (value == null) {
                Prefs.remove(NAS_CONFIG)
            } else {
                Prefs.putString(NAS_CONFIG, Gson().toJson(value))
            }
        }

    /**
     * Defaults of 0 for this and the other strategy ints carry no meaning defined here.
     */
    var scheduleFor: Int
        get() = Prefs.getInt(SCHEDULE_FOR, SCHEDULE_FOR_VIDEOS)
        set(position) {
            Prefs.putInt(SCHEDULE_FOR, position)
        }

    var backupStrategy: Int
        get() = Prefs.getInt(BACKUP_STRATEGY, 0)
        set(position) {
            Prefs.putInt(BACKUP_STRATEGY, position)
        }

    var outputOption: Int
        get() = Prefs.getInt(OUTPUT_OPTION, KEEP_ORIGINAL)
        set(position) {
            Prefs.putInt(OUTPUT_OPTION, position)
        }

    var syncStrategy: Int
        get() = Prefs.getInt(SYNC_STRATEGY, 0)
        set(position) {
            Prefs.putInt(SYNC_STRATEGY, position)
        }

    var saveLocation: Int
        get() = Prefs.getInt(SAVE_LOCATION, DEFAULT_DIR)
        set(save) {
            Prefs.putInt(SAVE_LOCATION, save)
        }
    /**
     * Reads null until a path has first been stored.
     */
    var sdCardPath: String?
        get() = Prefs.getString(DCIM_PATH, null)
        set(path) {
            Prefs.putString(DCIM_PATH, path!!)
        }

    var saveLocationPath: String
        get() = Prefs.getString(SAVE_LOCATION_PATH, "")
        set(path) {
            Prefs.putString(SAVE_LOCATION_PATH, path)
        }

    /**
     * Defaults to the WIFI constant from utils.
     */
    var backUpOn: Int
        get() = Prefs.getInt(BACK_UP_ON, WIFI)
        set(save) {
            Prefs.putInt(BACK_UP_ON, save)
        }

    var autoSync: Boolean
        get() = Prefs.getBoolean(AUTO_SYNC, AUTO_SYNC_DEFAULT)
        set(autoSync) {
            Prefs.putBoolean(AUTO_SYNC, autoSync)
        }

    var saveStrategy: Int
        get() = Prefs.getInt(SAVE_STRATEGY, 0)
        set(position) {
            Prefs.putInt(SAVE_STRATEGY, position)
        }

    var googleConnected: Boolean
        get() = Prefs.getBoolean(GOOGLE_CONNECTED, false)
        set(b) {
            Prefs.putBoolean(GOOGLE_CONNECTED, b)
        }

    var oneDriveConnected: Boolean
        get() = Prefs.getBoolean(ONEDRIVE_CONNECTED, false)
        set(b) {
            Prefs.putBoolean(ONEDRIVE_CONNECTED, b)
        }

    var backupDays: ArrayList<Int>
        get() {
            // A missing key yields a new empty list. The TypeToken keeps the element type as Int,
            // so Gson does not produce Doubles. Edits to the returned list persist only when the
            // list is assigned back.
            val s = Prefs.getString(B_UP_DAYS, null) ?: return ArrayList()
            return Gson().fromJson(s, object : TypeToken<ArrayList<Int>?>() {}.type)
        }
        set(days) {
            Prefs.putString(B_UP_DAYS, Gson().toJson(days))
        }

    var backupHr: String
        get() = Prefs.getString(B_UP_HOUR, daysHrShow[0])
        set(time) {
            Prefs.putString(B_UP_HOUR, time)
        }

    /**
     * Maps the stored 24-hour value to its 12-hour label by index, e.g. "13:00" gives index 13 and
     * "01:00 PM". A stored string not found in daysHr gives index -1, and the array access then
     * throws ArrayIndexOutOfBoundsException.
     */
    val backupHrShow: String
        get() = daysHrShow[daysHr.indexOf(Prefs.getString(B_UP_HOUR, daysHr[0]))]

}
