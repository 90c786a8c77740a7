/*
 * Collects device and app facts: a persistent device id, a model string, OS and app versions, the
 * usable screen size, whether the app is in the foreground, and whether the device is a tablet.
 * Most methods read the current activity from AppState and catch any Throwable. A missing activity
 * therefore produces a fallback value ("0.0.0", "0x0", false, or a random id) instead of an
 * exception. getDeviceModel and getSystemVersion read only Build constants, and isTablet uses the
 * context passed to it. isAppInForeground combines the two private checks, so either one alone can
 * report foreground.
 */
package com.britezo.sdk.helper

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.capitalizeFirst
import io.github.aakira.napier.Napier
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 获取设备相关信息端
 */
object DeviceInfo {

    /**
     * Looks for a running process whose name equals this app's package and whose importance is
     * foreground. A null process list, a null activity or any other failure gives false.
     */
    private fun isAppProcessForeground(): Boolean {
        try {
            val activityManager =
                AppState.activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val packageName: String = AppState.activity!!.packageName
            val runningAppProcesses = activityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                for (process in runningAppProcesses) {
                    if (process.processName == packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true
                    }
                }
            }
        } catch (_: Throwable) {
        }
        return false
    }

    private fun isAppTaskOnTop(): Boolean {
        try {
            val activityManager =
                AppState.activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks only for the most recent task. A null topActivity throws inside the try, which
            // also ends in false.
            val tasks = activityManager.getRunningTasks(1)
            if (tasks.isNotEmpty()) {
                val top = tasks[0].topActivity
                if (top!!.packageName == AppState.activity!!.packageName) {
                    return true
                }
            }
        } catch (_: Throwable) {
        }
        return false
    }

    /**
     * Returns the value cached under "device_id" if there is one. Otherwise it reads ANDROID_ID
     * and uses a random UUID when that read fails or gives null or empty.
     */
    fun getDeviceId(): String {
        val deviceIdKey = "device_id"
        var deviceId: String? = Britezo_KVHelper.dft().getString(deviceIdKey)
        if (deviceId != null) {
            return deviceId
        }
        try {
            deviceId = Settings.Secure.getString(
                AppState.activity!!.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Throwable) {
            Napier.e(e, "DeviceInfoHelper") { "getDeviceId fail" }
        }
        
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
        }
        // Storing the result, including a freshly generated UUID, means every later call returns
        // this same id instead of a new random one.
        Britezo_KVHelper.dft().setString(deviceIdKey, deviceId)
        return deviceId
    }

    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive. Example: manufacturer "Google" and model "Pixel 7" give
        // capitalizeFirst("Google") + " Pixel 7", while a model that already begins with the
        // manufacturer is used alone so the brand is not repeated.
        return if (model.startsWith(manufacturer)) {
            capitalizeFirst(model)
        } else (capitalizeFirst(manufacturer) + " " + model)
    }

    fun getSystemVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getPackageVersion(): String {
        return try {
            val packageInfo = AppState.activity!!.packageManager.getPackageInfo(
                AppState.activity!!.packageName,
                PackageManager.GET_CONFIGURATIONS
            )
            // versionName can be null, so both a missing name and any lookup failure report
            // "0.0.0".
            packageInfo.versionName ?: "0.0.0"
        } catch (e: Throwable) {
            Napier.e(e, "DeviceInfoHelper") { "getPackageVersion fail" }
            "0.0.0"
        }
    }

    fun getScreenSize(): String {
        try {
            // On API 30 and above, the system bar insets are subtracted from the window bounds,
            // including bars that are currently hidden. Example: 1080x2400 bounds with a 80px top
            // bar and a 130px bottom bar give "1080x2190".
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = AppState.activity!!.windowManager
                val windowMetrics = wm.currentWindowMetrics
                val windowInsets = windowMetrics.windowInsets
                val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                val width = windowMetrics.bounds.width() - insets.left - insets.right
                val height = windowMetrics.bounds.height() - insets.top - insets.bottom
                "${width}x${height}"
            } else {
                val outMetrics = DisplayMetrics()
                AppState.activity!!.windowManager.defaultDisplay.getMetrics(outMetrics)
                "${outMetrics.widthPixels}x${outMetrics.heightPixels}"
            }
        } catch (e: Throwable) {
            Napier.e(e, "DeviceInfoHelper") { "getScreenSize fail" }
            // Any failure, such as having no current activity, reports "0x0".
            return "0x0"
        }
    }

    fun isAppInForeground(): Boolean {
        return isAppProcessForeground() || isAppTaskOnTop()
    }

    //判断当前设备是否是平板
    fun isTablet(context: Context): Boolean {
        // The size class is taken from screenLayout masked with SCREENLAYOUT_SIZE_MASK, so both
        // large and xlarge pass.
        val largeScreen =
            context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // Computes the physical diagonal in inches from pixels divided by dpi on each axis.
        // Example: 1200x1920px at 240 dpi gives 5 and 8 inches, and sqrt(25+64) is about 9.43.
        val screenInches = sqrt(
            (metrics.widthPixels / metrics.xdpi).toDouble().pow(2.0)
                    + (metrics.heightPixels / metrics.ydpi).toDouble().pow(2.0)
        )
        // Either a large size class or a diagonal of at least 7 inches is enough to count as a
        // tablet.
        return largeScreen || screenInches >= 7.0
    }
}
