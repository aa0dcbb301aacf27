/*
 * Labels the device type from the system UI mode, using the smallest screen width to split normal
 * mode into phone or tablet. The UiModeManager is fetched once from the application context and
 * cached in a process-wide volatile field. getUIModeValue folds its mode into a fixed set, and
 * every is* check compares against that.
 */
package net.elnovel.sdk.utils

import android.annotation.TargetApi
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

// Cached once per process, guarded by double-checked locking.
@Volatile
internal var uiModeManager: UiModeManager? = null

/**
 * A failed lookup stores null, so the elvis misses again and the next call retries.
 */
internal fun Context.getUiModeManager(): UiModeManager? =
    uiModeManager ?: synchronized(this) {
        uiModeManager ?: (this.applicationContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager).also { uiModeManager = it }
    }

/**
 * Checks run in order and the first true one wins. VR headset mode matches none, so it gives
 * "unknown".
 */
internal fun Context.getDeviceType() = when {
    isTelevision() -> "television"
    isWatch() -> "watch"
    isCar() -> "car"
    isDesk() -> "desk"
    isAppliance() -> "appliance"
    isSmartphone() -> "mobile"
    isTablet() -> "tablet"
    else -> "unknown"
}

internal fun Context.isTelevision(): Boolean {
    return getUIModeValue() == Configuration.UI_MODE_TYPE_TELEVISION
}

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
internal fun Context.isWatch(): Boolean {
    return getUIModeValue() == Configuration.UI_MODE_TYPE_WATCH
}

internal fun Context.isCar(): Boolean {
    return getUIModeValue() == Configuration.UI_MODE_TYPE_CAR
}

internal fun Context.isDesk(): Boolean {
    return getUIModeValue() == Configuration.UI_MODE_TYPE_DESK
}

internal fun Context.isAppliance(): Boolean {
    return getUIModeValue() == Configuration.UI_MODE_TYPE_APPLIANCE
}

internal fun Context.isSmartphone(): Boolean {
    // In normal mode, 411 gives "mobile" and 720 gives "tablet". 600 itself counts as tablet.
    val smalestWH = this.resources.configuration.smallestScreenWidthDp
    return getUIModeValue() == Configuration.UI_MODE_TYPE_NORMAL && smalestWH < 600
}

internal fun Context.isTablet(): Boolean {
    val smalestWH = this.resources.configuration.smallestScreenWidthDp
    return getUIModeValue() == Configuration.UI_MODE_TYPE_NORMAL && smalestWH >= 600
}

internal fun Context.getUIModeValue(): Int {
    // A null manager or any unlisted mode falls back to normal, which leaves the choice to screen
    // width.
    return when (this.getUiModeManager()?.currentModeType) {
        Configuration.UI_MODE_TYPE_WATCH -> Configuration.UI_MODE_TYPE_WATCH
        Configuration.UI_MODE_TYPE_CAR -> Configuration.UI_MODE_TYPE_CAR
        Configuration.UI_MODE_TYPE_TELEVISION -> Configuration.UI_MODE_TYPE_TELEVISION
        Configuration.UI_MODE_TYPE_APPLIANCE -> Configuration.UI_MODE_TYPE_APPLIANCE
        Configuration.UI_MODE_TYPE_DESK -> Configuration.UI_MODE_TYPE_DESK
        Configuration.UI_MODE_TYPE_VR_HEADSET -> Configuration.UI_MODE_TYPE_VR_HEADSET
        else -> Configuration.UI_MODE_TYPE_NORMAL
    }
}
