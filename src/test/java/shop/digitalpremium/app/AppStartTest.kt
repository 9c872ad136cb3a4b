/*
 * Boots the application under Robolectric and checks what start-up leaves behind: the application
 * class, the notification channel, the Firebase app and the service that push events resolve to.
 * It then finds the launcher activity through the package manager, runs it through its full
 * lifecycle and checks the first load of its WebView. The test passes only if the manifest, the
 * application and the activity agree.
 */
package shop.digitalpremium.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host would: the application from the manifest, then its launcher activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityLoadsTheLoginPage() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DigitalPremiumApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("webchat_notifications"))
        assertEquals("digitalpremium-placeholder", FirebaseApp.getInstance().options.projectId)
        // FCM delivers messages with this action, so resolving it against this package shows which
        // service the manifest registers for push.
        val push = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(DigitalPremiumFirebaseMessagingService::class.java.name, app.packageManager.resolveService(push, 0)!!.serviceInfo.name)

        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launchIntent.component!!.className) as Class<Activity>
        // setup() runs the activity through create, start, resume and visible, so the URL read
        // below is the one loaded during start-up.
        val activity = Robolectric.buildActivity(launcher, launchIntent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val url = shadowOf(webView).lastLoadedUrl
        println("Started ${launcher.simpleName}; loaded $url")

        assertEquals("https://portal-app.example/app/login.php", url)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay)!!.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" PortalShell/1.0"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidApp"))
    }
}
