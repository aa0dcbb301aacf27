/*
 * Classifies the running device as a string label from the system UI mode type and, for the normal
 * mode, the smallest screen width. getDeviceType asks getUiModeType, which fetches the
 * UiModeManager from the application context and caches it in a shared field for later calls.
 */
package device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object DeviceType {
    /**
     * The branches are checked in order. A normal-mode device with smallestScreenWidthDp 599 gives
     * "mobile", and one with 600 gives "tablet". A VR headset mode type matches no branch and
     * falls to "unknown".
     */
    fun getDeviceType(context: Context): String {
        return when {
            getUiModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION -> "television"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_WATCH -> "watch"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_CAR-> "car"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_DESK -> "desk"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_APPLIANCE  -> "appliance"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_NORMAL
                    && context.resources.configuration.smallestScreenWidthDp < 600 -> "mobile"
            getUiModeType(context) == Configuration.UI_MODE_TYPE_NORMAL
                    && context.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "unknown"
        }
    }
    /**
     * Reads happen outside the lock, so the field is volatile: a manager stored by one thread
     * becomes visible to other threads.
     */
    @Volatile
    private var uiModeManager: UiModeManager? = null

    /**
     * Returns one of the listed mode constants. A null manager, or any other mode type including
     * undefined, is reported as UI_MODE_TYPE_NORMAL.
     */
    fun getUiModeType(context: Context): Int {
        val manager = uiModeManager ?: synchronized(context) {
            // The cache is rechecked inside the lock. The service is stored only when the cast
            // succeeds, so a null result is looked up again on the next call.
            uiModeManager ?: (context.applicationContext
                .getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.also { uiModeManager = it }
        }
        return when (manager?.currentModeType) {
            Configuration.UI_MODE_TYPE_DESK -> Configuration.UI_MODE_TYPE_DESK
            Configuration.UI_MODE_TYPE_CAR -> Configuration.UI_MODE_TYPE_CAR
            Configuration.UI_MODE_TYPE_TELEVISION -> Configuration.UI_MODE_TYPE_TELEVISION
            Configuration.UI_MODE_TYPE_APPLIANCE -> Configuration.UI_MODE_TYPE_APPLIANCE
            Configuration.UI_MODE_TYPE_WATCH -> Configuration.UI_MODE_TYPE_WATCH
            Configuration.UI_MODE_TYPE_VR_HEADSET -> Configuration.UI_MODE_TYPE_VR_HEADSET
            else -> Configuration.UI_MODE_TYPE_NORMAL
        }
    }
}
