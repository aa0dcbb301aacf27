/*
 * Checks DeviceType.getDeviceType under Robolectric. It gives mobile by default and one label per
 * UI mode type set through the shadow UiModeManager. It gives tablet for a normal UI mode on a
 * screen at least 600dp wide.
 */
package device

import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceTypeTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun uiModesMapToLabels() {
        // Checked before any mode is set, because the loop leaves its last mode in place.
        assertEquals("mobile", DeviceType.getDeviceType(context))
        val modes = shadowOf(context.getSystemService(UiModeManager::class.java))
        // VR headset stands for a mode type with no label of its own, which maps to unknown.
        for ((mode, label) in listOf(Configuration.UI_MODE_TYPE_TELEVISION to "television",
            Configuration.UI_MODE_TYPE_WATCH to "watch", Configuration.UI_MODE_TYPE_CAR to "car",
            Configuration.UI_MODE_TYPE_DESK to "desk", Configuration.UI_MODE_TYPE_APPLIANCE to "appliance",
            Configuration.UI_MODE_TYPE_VR_HEADSET to "unknown")) {
            modes.setCurrentModeType(mode)
            assertEquals(label, DeviceType.getDeviceType(context))
        }
    }

    /**
     * The sw600dp qualifier alone turns the default mobile answer into tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun wideNormalScreenIsTablet() {
        assertEquals("tablet", DeviceType.getDeviceType(context))
    }
}
