/*
 * Checks how MainActivity hosts the platform in a WebView. It covers which deep links load, which
 * links stay inside or go to the system, and how loading, errors and timeouts show. It also covers
 * pull-to-refresh, Back, file picking and the page's permission requests. Each test builds a Shell
 * and plays the page by calling the WebViewClient and WebChromeClient the activity installed. It
 * then reads the outcome from Robolectric shadows: loaded URLs, started intents, toasts, view
 * visibility and invocation counts. Answers and WebPermission take the page's side and record what
 * the activity gives back.
 */
package shop.digitalpremium.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * The intent a deep link brings: MainActivity with the target in extra_url.
     */
    private fun withUrl(url: String) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("extra_url", url)

    /**
     * A connection error whose description the error view should show unchanged.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = description
    }

    private fun Shell.errorText() = activity.findViewById<TextView>(R.id.errorMessage)!!.text.toString()

    /**
     * Records each answer given to the page's file callback, with null kept as an entry, so the
     * list shows both how often and with what the callback was called.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) {
            values += value?.toList()
        }
    }

    /**
     * A page permission request for the given resources; it records the subset granted, or that
     * the request was denied.
     */
    private class WebPermission(private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(CHAT_URL)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) {
            granted = resources.toList()
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun deepLinkLoadsOnlyAllowedHosts() {
        // A subdomain of the platform host is accepted and loaded as given.
        val inside = "https://chat.portal-app.example/app/chat.php?id=3"
        val shell = Shell(withUrl(inside))
        assertEquals(inside, shell.web.lastLoadedUrl)
        // Each rejected value (another host, a non-https scheme, a blank string) loads LOGIN_URL
        // instead. Loading CHAT_URL in between makes each new LOGIN_URL load observable.
        for (rejected in listOf("https://other.example/app/chat.php", "ftp://portal-app.example/app/chat.php", " ")) {
            shell.controller.newIntent(withUrl(CHAT_URL))
            assertEquals(CHAT_URL, shell.web.lastLoadedUrl)
            shell.controller.newIntent(withUrl(rejected))
            assertEquals(LOGIN_URL, shell.web.lastLoadedUrl)
        }
    }

    @Test
    fun linksStayInsideOrGoToTheSystem() {
        val shell = Shell()
        val open = { url: String -> shell.client.shouldOverrideUrlLoading(shell.webView, request(url)) }
        val linkError = shell.activity.getString(R.string.link_open_error)

        // false keeps the navigation in the WebView; true means the activity handled it itself,
        // here by starting an intent.
        assertFalse(open(CHAT_URL))
        assertFalse(open("https://chat.portal-app.example/app/chat.php"))
        assertNull(shell.started())
        assertTrue(open("https://other.example/page"))
        assertEquals(Uri.parse("https://other.example/page"), shell.started()!!.data)
        // A download is not fetched in the WebView but handed to the system as a view intent.
        shell.web.downloadListener.onDownloadStart("https://cdn.example/file.pdf", "", "", "application/pdf", 0)
        assertEquals(Intent.ACTION_VIEW, shell.started()!!.action)
        // An intent: URL is opened as browsable, with the component it named removed, as the two
        // assertions below show.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.example/.Scanner;end"))
        val scan = shell.started()!!
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(scan.component)
        // Other schemes, such as tel:, go to the system unchanged.
        assertTrue(open("tel:+5491100000000"))
        assertEquals(Uri.parse("tel:+5491100000000"), shell.started()!!.data)

        // From here no app handles anything.
        shadowOf(shell.activity.application).checkActivities(true)
        // When no app handles the intent, a browser_fallback_url on the platform host is loaded in
        // the WebView.
        open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fportal-app.example%2Fapp%2Fhelp.php;end")
        assertEquals("https://portal-app.example/app/help.php", shell.web.lastLoadedUrl)
        // An outside fallback goes to openExternalUrl, which shows the URL when no browser takes it.
        open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fother.example%2Fscan;end")
        assertEquals("https://other.example/scan", ShadowToast.getTextOfLatestToast())
        // With no fallback, the link-error toast appears.
        open("intent://scan/#Intent;scheme=zxing;end")
        assertEquals(linkError, ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // A mailto: link with no handler still counts as handled and shows exactly one link-error
        // toast.
        assertTrue(open("mailto:soporte@portal-app.example"))
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(linkError, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageStatesShowLoadingErrorsAndTimeout() {
        val shell = Shell()
        // The overlay shows from start-up until the page first becomes visible.
        assertTrue(shell.visible(R.id.loadingOverlay))
        shell.client.onPageCommitVisible(shell.webView, LOGIN_URL)
        assertFalse(shell.visible(R.id.loadingOverlay))

        // Errors for resources outside the main frame leave the error view hidden; a main-frame
        // failure shows it, using the error's description as its text.
        shell.client.onReceivedError(shell.webView, request("https://cdn.example/app.js", mainFrame = false), error("net::ERR_FAILED"))
        shell.client.onReceivedHttpError(shell.webView, request("https://cdn.example/app.css", mainFrame = false), WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        assertFalse(shell.visible(R.id.errorLayout))
        shell.client.onReceivedError(shell.webView, request(CHAT_URL), error("net::ERR_INTERNET_DISCONNECTED"))
        assertTrue(shell.visible(R.id.errorLayout))
        assertEquals("net::ERR_INTERNET_DISCONNECTED", shell.errorText())

        // After the first finished page only Retry brings the overlay back; its timeout shows the error.
        shell.finishPage(CHAT_URL)
        // Retry hides the error view and reloads the page.
        shell.activity.findViewById<TextView>(R.id.retryButton)!!.performClick()
        assertFalse(shell.visible(R.id.errorLayout))
        assertEquals(1, shell.web.reloadInvocations)
        shell.client.onPageStarted(shell.webView, CHAT_URL, null)
        assertTrue(shell.visible(R.id.loadingOverlay))
        // Advancing the clock 15 seconds lets the load timeout posted at page start fire; it hides
        // the overlay and shows the timeout message.
        shadowOf(shell.activity.mainLooper).idleFor(Duration.ofSeconds(15))
        assertFalse(shell.visible(R.id.loadingOverlay))
        assertEquals("La plataforma tard\u00f3 demasiado en responder. Intenta nuevamente.", shell.errorText())

        shell.finishPage(CHAT_URL)
        // After a finished page, a page start without Retry shows no overlay.
        shell.client.onPageStarted(shell.webView, CHAT_URL, null)
        assertFalse(shell.visible(R.id.loadingOverlay))
        // A main-frame HTTP error shows a message built from the status code, here 404.
        shell.client.onReceivedHttpError(shell.webView, request(CHAT_URL), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertEquals("Error 404: no pudimos abrir la plataforma.", shell.errorText())

        // A finished about:blank page makes the activity load LOGIN_URL, even right after a deep
        // link to CHAT_URL.
        shell.controller.newIntent(withUrl(CHAT_URL))
        shell.client.onPageFinished(shell.webView, "about:blank")
        assertEquals(LOGIN_URL, shell.web.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshFollowsThePageAndTheScroll() {
        val shell = Shell()
        // The listener is read from a private field, so the test can trigger a pull without a
        // touch gesture.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(shell.swipe) as SwipeRefreshLayout.OnRefreshListener
        // Progress reported before any page finishes does not start the spinner.
        shell.chrome.onProgressChanged(shell.webView, 50)
        assertFalse(shell.swipe.isRefreshing)

        shell.finishPage(LOGIN_URL)
        // On the login page the pull is off and the child reports that it can scroll up. A refresh
        // forced there is cancelled without a reload.
        assertFalse(shell.swipe.isEnabled)
        assertTrue(shell.swipe.canChildScrollUp())
        shell.swipe.isRefreshing = true
        onRefresh.onRefresh()
        assertFalse(shell.swipe.isRefreshing)
        assertEquals(0, shell.web.reloadInvocations)

        // On CHAT_URL, scrolled to the top, the pull is on and reloads. The spinner shows while
        // progress is below 100 and stops at 100.
        shell.finishPage(CHAT_URL)
        assertTrue(shell.swipe.isEnabled)
        assertFalse(shell.swipe.canChildScrollUp())
        onRefresh.onRefresh()
        assertEquals(1, shell.web.reloadInvocations)
        shell.chrome.onProgressChanged(shell.webView, 50)
        assertTrue(shell.swipe.isRefreshing)
        shell.chrome.onProgressChanged(shell.webView, 100)
        assertFalse(shell.swipe.isRefreshing)

        // Scrolling down turns the pull off; scrolling back to the top turns it on again.
        shell.webView.scrollTo(0, 300)
        assertFalse(shell.swipe.isEnabled)
        assertTrue(shell.swipe.canChildScrollUp())
        shell.webView.scrollTo(0, 0)
        assertTrue(shell.swipe.isEnabled)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val shell = Shell()
        // Back goes back in WebView history while there is any; with no history it finishes the
        // activity.
        shell.web.setCanGoBack(true)
        shell.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shell.web.goBackInvocations)
        assertFalse(shell.activity.isFinishing)
        shell.web.setCanGoBack(false)
        shell.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shell.activity.isFinishing)
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        val shell = Shell()
        val activity = shadowOf(shell.activity)
        // show opens the chooser dialog with a new recorder; press clicks a dialog button and
        // idles.
        val show = { Answers().also { shell.chrome.onShowFileChooser(shell.webView, it, null); idle() } }
        val press = { button: Int -> latestDialog()!!.getButton(button).performClick(); idle() }
        val picked = Uri.parse("content://media/external/images/1")
        val other = Uri.parse("content://media/external/images/2")

        val dismissed = show()
        // Cancelling the dialog answers the page once, with null.
        latestDialog()!!.cancel()
        idle()
        assertEquals(listOf(null), dismissed.values)

        val single = show()
        press(DialogInterface.BUTTON_NEGATIVE)
        // The negative button starts a picker limited to images, with no initial intents such as a
        // camera.
        val imagesOnly = activity.nextStartedActivityForResult.intent
        assertEquals("image/*", imagesOnly.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(0, imagesOnly.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        activity.receiveResult(imagesOnly, Activity.RESULT_OK, Intent().setData(picked))
        // A second result for the same request is ignored: the page gets only the first URI.
        activity.receiveResult(imagesOnly, Activity.RESULT_OK, Intent().setData(other))
        assertEquals(listOf(listOf(picked)), single.values)

        val several = show()
        press(DialogInterface.BUTTON_NEGATIVE)
        // Several picked files arrive in clipData and are all passed on, in order.
        val clip = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(other)) }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(picked, other)), several.values)

        // Allow asks for the camera first; then the chooser offers a camera app writing to the FileProvider.
        val cameraApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        shadowOf(shell.activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        val captured = show()
        // The positive button asks for CAMERA before the chooser starts.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.CAMERA, activity.lastRequestedPermission.requestedPermissions.single())
        shell.answerPermission(granted = true)
        val withCamera = activity.nextStartedActivityForResult.intent
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // The camera writes to a FileProvider URI under the camera path with a dp_ prefix. That
        // URI is the answer when the result carries no data.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("shop.digitalpremium.app.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/camera/dp_"))
        activity.receiveResult(withCamera, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), captured.values)

        val cancelled = show()
        press(DialogInterface.BUTTON_POSITIVE)
        val chooser = activity.nextStartedActivityForResult.intent
        // Cancelling the chooser answers with an empty list, not null, unlike the cancelled dialog
        // above.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        activity.receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(emptyList<Uri>()), cancelled.values)
    }

    @Test
    fun pageGetsTheCameraOnlyWithThePermissionAndNeverTheLocation() {
        val shell = Shell()
        val refused = WebPermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A video capture request asks the app for CAMERA; a refusal denies the page's request and
        // shows a toast.
        shell.chrome.onPermissionRequest(refused)
        assertEquals(Manifest.permission.CAMERA, shadowOf(shell.activity).lastRequestedPermission.requestedPermissions.single())
        shell.answerPermission(granted = false)
        assertTrue(refused.denied)
        assertEquals(shell.activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())

        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        // Of video plus audio, only video capture is granted.
        val allowed = WebPermission(video, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shell.chrome.onPermissionRequest(allowed)
        shell.answerPermission(granted = true)
        assertEquals(listOf(video), allowed.granted)
        // With CAMERA already held, the grant comes at once, without a permission prompt.
        val held = WebPermission(video)
        shell.chrome.onPermissionRequest(held)
        assertEquals(listOf(video), held.granted)
        // An audio-only request is denied.
        val audio = WebPermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shell.chrome.onPermissionRequest(audio)
        assertTrue(audio.denied)

        var location: Boolean? = null
        // Geolocation is refused and not retained: the callback gets false for both allow and
        // retain.
        shell.chrome.onGeolocationPermissionsShowPrompt(CHAT_URL) { _, allow, retain -> location = allow || retain }
        assertEquals(false, location)
    }
}
