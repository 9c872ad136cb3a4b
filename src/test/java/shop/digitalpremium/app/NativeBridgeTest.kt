/*
 * Checks the notification side of MainActivity from two directions. One is the page: the prompt
 * dialog shown after a finished page, and the AndroidApp JavaScript interface. The other is FCM:
 * the messaging service's token and message callbacks. Every test builds a fresh Shell and reads
 * results from Robolectric's shadows: the latest dialog, the last requested permission, the last
 * evaluated JavaScript, posted notifications and started or broadcast intents. The prompt flag
 * lives in the app's SharedPreferences, so a test that needs a clean prompt state clears them and
 * builds a new Shell.
 */
package shop.digitalpremium.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's and FCM's sides of notifications: the prompt, the AndroidApp bridge and push. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the NotificationManager: it records posted notifications by id and lets a test
     * switch notifications off.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * setupService creates the service and runs onCreate, so its callbacks can be called directly,
     * as FCM would call them.
     */
    private fun pushService() = Robolectric.setupService(DigitalPremiumFirebaseMessagingService::class.java)

    /**
     * The flag stays false after the neutral button and turns true after the positive or negative
     * button, or when the permission is already held.
     */
    private fun Shell.prompted() = prefs.getBoolean("notification_prompt_shown", false)

    @Test
    fun notificationPromptShowsOnceAfterLogin() {
        val shell = Shell()
        // The login page shows no dialog; the prompt waits for a page after login.
        shell.finishPage(LOGIN_URL)
        assertNull(latestDialog())

        shell.finishPage(CHAT_URL)
        // The neutral button opens the privacy policy in the WebView and leaves the flag unset, so
        // the prompt comes back on the next finished chat page.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(PRIVACY_URL, shell.web.lastLoadedUrl)
        assertFalse(shell.prompted())

        shell.finishPage(PRIVACY_URL)
        shell.finishPage(CHAT_URL)
        val allow = latestDialog()!!
        allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shell.prompted())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(shell.activity).lastRequestedPermission.requestedPermissions.single())
        shell.answerPermission(granted = true)
        // The permission result reaches the page as a script carrying the new state.
        assertTrue(shell.web.lastEvaluatedJavascript.contains("state: \"granted\""))
        shell.finishPage(CHAT_URL)
        // With the flag set, a finished page shows no new dialog: the latest dialog is still the
        // one answered above.
        assertSame(allow, latestDialog())

        // Clearing the preferences and denying the permission gives the next Shell a first-run
        // state.
        shell.prefs.edit().clear().commit()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val later = Shell()
        later.finishPage(CHAT_URL)
        assertNotSame(allow, latestDialog())
        // The negative button also sets the flag and reports "denied" to the page.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(later.prompted())
        assertTrue(later.web.lastEvaluatedJavascript.contains("state: \"denied\""))

        // With the permission already held the prompt is recorded without a dialog.
        later.prefs.edit().clear().commit()
        later.grant(Manifest.permission.POST_NOTIFICATIONS)
        val held = Shell()
        // Read before the page finishes, so an unchanged latest dialog proves that none was shown.
        val shown = latestDialog()
        held.finishPage(CHAT_URL)
        assertSame(shown, latestDialog())
        assertTrue(held.prompted())
    }

    @Test
    fun bridgeAnswersThePage() {
        val shell = Shell()
        // The object registered under AndroidApp; its methods are called directly here, as the
        // page would call them.
        val bridge = shell.web.getJavascriptInterface("AndroidApp") as MainActivity.AndroidAppBridge
        assertTrue(bridge.isNativeApp())
        // With no stored token the bridge answers with an empty string, not null.
        assertEquals("", bridge.getFCMToken())
        shell.prefs.edit().putString("fcm_token", "token-1").commit()
        assertEquals("token-1", bridge.getFCMToken())

        // Before any prompt the state is "default", and asking requests POST_NOTIFICATIONS at
        // once.
        assertEquals("default", bridge.requestNotificationPermission())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(shell.activity).lastRequestedPermission.requestedPermissions.single())
        shell.prefs.edit().putBoolean("notification_prompt_shown", true).commit()
        // Three cases: flag set without the permission gives "denied"; the permission held gives
        // "granted"; notifications switched off in the NotificationManager give "denied" even with
        // the permission.
        assertEquals("denied", bridge.getNotificationPermissionState())
        shell.grant(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", bridge.getNotificationPermissionState())
        notifications.setNotificationsEnabled(false)
        assertEquals("denied", bridge.getNotificationPermissionState())

        // Starts the system's notification settings screen for this package.
        bridge.openNotificationSettings()
        val settings = shell.started()!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        bridge.openPrivacyPolicy()
        assertEquals(PRIVACY_URL, shell.web.lastLoadedUrl)
    }

    @Test
    fun nativeStateIsInjectedFromTheFirstFinishedPage() {
        val shell = Shell()
        shell.prefs.edit().putString("fcm_token", "token-1").commit()
        // A push broadcast before any finished page evaluates no script, because no page has
        // finished yet.
        shell.activity.sendBroadcast(Intent("shop.digitalpremium.app.ACTION_FCM_MESSAGE").setPackage(app.packageName).putExtra("extra_payload_json", "{}"))
        idle()
        assertNull(shell.web.lastEvaluatedJavascript)

        // The first finished page gets one script. It sets the token global and dispatches the
        // ready and permission-change events with the stored token and the "default" state.
        shell.finishPage(LOGIN_URL)
        val script = shell.web.lastEvaluatedJavascript
        assertTrue(script.contains("window.androidFCMToken = \"token-1\";"))
        assertTrue(script.contains("new CustomEvent('dp-native-ready', {"))
        assertTrue(script.contains("token: \"token-1\","))
        assertTrue(script.contains("new CustomEvent('dp-notification-permission-change', {"))
        assertTrue(script.contains("detail: { state: \"default\" }"))
    }

    @Test
    fun newPushTokenIsSavedBroadcastAndInjected() {
        val shell = Shell()
        shell.finishPage(LOGIN_URL)
        val service = pushService()
        // Once a page has finished, onNewToken stores the token, broadcasts the token action to
        // this package and injects the token into the page.
        service.onNewToken("token-2")
        idle()
        assertEquals("token-2", shell.prefs.getString("fcm_token", null))
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals("shop.digitalpremium.app.ACTION_FCM_TOKEN", broadcast.action)
        assertEquals(app.packageName, broadcast.`package`)
        val injected = shell.web.lastEvaluatedJavascript
        assertTrue(injected.contains("window.androidFCMToken = \"token-2\";"))

        // A blank token leaves the page untouched: the last evaluated script is still the same
        // object.
        service.onNewToken(" ")
        idle()
        assertSame(injected, shell.web.lastEvaluatedJavascript)
    }

    @Test
    fun pushMessageNotifiesAndReachesThePage() {
        val shell = Shell()
        val service = pushService()
        val url = "https://portal-app.example/app/chat.php?id=9"
        val data = mapOf("title" to "Pedido listo", "body" to "Tu pedido fue entregado", "url" to url, "chat_id" to "9", "message_id" to "77")

        // Without POST_NOTIFICATIONS nothing is posted; before the first finished page nothing reaches it.
        service.onMessageReceived(RemoteMessage.Builder("portal").setData(data).build())
        idle()
        // Without the permission no notification is posted, and before a finished page no script
        // runs.
        assertEquals(0, notifications.size())
        assertNull(shell.web.lastEvaluatedJavascript)

        shell.grant(Manifest.permission.POST_NOTIFICATIONS)
        shell.finishPage(CHAT_URL)
        service.onMessageReceived(RemoteMessage.Builder("portal").setData(data).build())
        idle()
        assertTrue(shell.web.lastEvaluatedJavascript.contains("new CustomEvent('dp-native-message', {"))
        assertTrue(shell.web.lastEvaluatedJavascript.contains("\"chat_id\":\"9\""))
        // The id is the hash of chat_id, message_id and url joined by dashes, here "9-77-"
        // followed by the URL, so the same message posted twice shares one id.
        val posted = notifications.getNotification("9-77-$url".hashCode())!!
        assertEquals("webchat_notifications", posted.channelId)
        assertEquals("Pedido listo", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tu pedido fue entregado", posted.extras.getString(Notification.EXTRA_TEXT))
        // Tapping opens MainActivity with the message URL as extra_url, the same extra the
        // deep-link tests pass to the activity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(url, tap.getStringExtra("extra_url"))

        // The notification part wins over the data; with neither, the fallback strings.
        val withNotification = Bundle().apply {
            // The gcm.n.* keys form the notification part of the message; the plain title and url
            // keys are the data part.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Aviso")
            putString("gcm.n.body", "Hola")
            putString("title", "Dato")
            putString("url", CHAT_URL)
        }
        service.onMessageReceived(RemoteMessage(withNotification))
        // With no chat or message id both parts are empty, so the id is the hash of "--" followed
        // by the URL.
        assertEquals("Aviso", notifications.getNotification("--$CHAT_URL".hashCode())!!.extras.getString(Notification.EXTRA_TITLE))
        service.onMessageReceived(RemoteMessage.Builder("portal").build())
        // With no url at all, the id is built from a fallback URL, and the title and body come
        // from the fallback strings.
        val fallback = notifications.getNotification("--https://shop.example/app/login.php".hashCode())!!
        assertEquals(app.getString(R.string.notification_fallback_title), fallback.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_fallback_body), fallback.extras.getString(Notification.EXTRA_TEXT))
    }
}
