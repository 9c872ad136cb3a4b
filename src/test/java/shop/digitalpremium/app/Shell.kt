/*
 * Test helpers shared by the activity tests. Shell starts MainActivity through Robolectric's full
 * setup and exposes its WebView, the clients the activity installed on it, and its preferences. A
 * test can then play the page's part by calling those clients directly. The top-level functions
 * run queued main-thread work, fetch the latest dialog and build web requests. Many effects are
 * posted to the main looper, so callers idle it before checking them.
 */
package shop.digitalpremium.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * URLs that the tests use as the login, privacy and chat pages.
 */
const val LOGIN_URL = "https://portal-app.example/app/login.php"
const val PRIVACY_URL = "https://portal-app.example/app/privacy.php"
const val CHAT_URL = "https://portal-app.example/app/chat.php"

/** MainActivity as Robolectric starts it, with the page's side of the clients that it installs. */
class Shell(intent: Intent? = null) {
    /**
     * Kotlin runs initializers in declaration order, so this block clears the cache before the
     * activity is built below.
     */
    init {
        // Robolectric gives each test its own cache folder, while FileProvider keeps the first one it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.webView)!!
    val web = shadowOf(webView)
    /**
     * Getters, so each access sees whichever client is currently set on the WebView.
     */
    val client get() = web.webViewClient
    val chrome get() = web.webChromeClient
    val swipe: SwipeRefreshLayout = activity.findViewById(R.id.swipeRefresh)!!
    val prefs get() = activity.getSharedPreferences(DigitalPremiumConstants.PREFS_NAME, Context.MODE_PRIVATE)!!

    fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    fun finishPage(url: String) = client.onPageFinished(webView, url)

    /**
     * Pops the next started activity, so each call returns a newer intent, or null when none is
     * left.
     */
    fun started(): Intent? = shadowOf(activity).nextStartedActivity

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Answers the last runtime permission request as the system would. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The grant comes first, so a permission check made inside the result callback sees the
        // new state.
        if (granted) grant(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Delivers the answer through the activity's result path under the key the framework uses
        // for permission requests, then idles so that posted work settles.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        idle()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
