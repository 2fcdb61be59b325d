/*
 * Drives single channel methods on a freshly launched activity and checks their effects on the
 * clipboard, window flags, brightness, permissions and started activities.
 */
package com.landevia.freeware.coupon

import android.Manifest
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.WindowManager.LayoutParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own launched activity.
     */
    private val controller = launch()
    private val app = controller.get()

    @Test
    fun copySensitiveMarksTheClipSensitive() {
        val answer = app.call("copySensitive", mapOf("text" to "CODE-123"))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("CODE-123", clip.getItemAt(0).text)
        // The sensitive flag travels in the clip description's extras.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // There is no await here, so the answer must already be in when the call returns.
        assertTrue(answer.done && answer.value == null)
    }

    @Test
    fun setSecureSetsAndClearsFlagSecure() {
        app.call("setSecure", mapOf("on" to true))
        assertTrue(app.window.attributes.flags and LayoutParams.FLAG_SECURE != 0)
        // An empty map, with no on key, clears the flag just as false would.
        app.call("setSecure", emptyMap())
        assertEquals(0, app.window.attributes.flags and LayoutParams.FLAG_SECURE)
    }

    @Test
    fun setMaxBrightnessOverridesAndRestores() {
        app.call("setMaxBrightness", mapOf("on" to true))
        assertEquals(1.0f, app.window.attributes.screenBrightness)
        app.call("setMaxBrightness", mapOf("on" to false))
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        assertEquals(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, app.window.attributes.screenBrightness)
    }

    @Test
    fun notificationsAllowedFollowsThePermission() {
        // No permission is granted at launch, so the first check answers false.
        assertEquals(false, app.call("notificationsAllowed").value)
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, app.call("notificationsAllowed").value)
    }

    @Test
    fun requestNotificationPermissionAnswersFromTheGrant() {
        val asked = app.call("requestNotificationPermission")
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The call stays open until the permission result arrives.
        assertFalse(asked.done)
        // Replays the system's reply with the recorded request code, which answers the waiting
        // call.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, asked.value)
    }

    @Test
    fun aNewPermissionRequestAnswersTheWaitingOneFalse() {
        val first = app.call("requestNotificationPermission")
        app.call("requestNotificationPermission")
        // Starting a second request answers the first with false.
        assertEquals(false, first.value)
    }

    @Test
    fun openNotificationSettingsStartsTheAppsScreen() {
        app.call("openNotificationSettings")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Answer.notImplemented stores this exact text.
        assertEquals("not implemented", app.call("noSuchMethod").error)
    }

    @Test
    fun onDestroyAnswersWaitingCallsWithNull() {
        val pick = app.call("pickImage")
        assertFalse(pick.done)
        // Destroying the activity answers the pending pick with null.
        controller.pause().stop().destroy()
        assertTrue(pick.done)
        assertNull(pick.value)
    }
}
