/*
 * Hosts a web platform inside a WebView and connects it to native Android features: push
 * notification tokens and messages, the notification permission, and camera or gallery images for
 * web file inputs. WebViewClient page callbacks drive a full-screen loading overlay with a
 * 15-second timeout, an error panel, and a pull-to-refresh whose availability depends on the URL
 * and scroll position. handleUrl keeps links to the allowed host inside the WebView and hands
 * every other link to external apps. Native state reaches the page through injected JavaScript
 * events, but only after the first page has finished loading; the page calls back through the
 * AndroidApp bridge. A web file input is held in filePathCallback while it passes through an
 * options dialog, an optional camera permission request and a system chooser, and it is cleared
 * once answered.
 */
package shop.digitalpremium.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import shop.digitalpremium.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Last URL known from a load request or a page callback. The swipe-refresh checks read it, and
     * "open in browser" falls back to DEFAULT_URL when it is null.
     */
    private var currentPageUrl: String? = DEFAULT_URL
    /**
     * Non-null while a web file input is waiting for an answer. The camera permission result and
     * the chooser result both check it before acting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI that the camera app writes into. The chooser result uses it when the
     * returned intent carries no data.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Keeps register and unregister paired across onStart and onStop, so the receiver is never
     * registered twice.
     */
    private var isNativeReceiverRegistered = false
    private var pendingPermissionRequest: PermissionRequest? = null
    private var isFirstPageVisible = false
    /**
     * Stays false until the first onPageFinished on a real URL. Until then, script injection is
     * skipped, the refresh spinner stays off, and every page start shows the full-screen overlay.
     */
    private var hasFinishedInitialLoad = false
    /**
     * Forces the overlay even after the initial load. It is true at startup and after Retry, and
     * cleared once a page becomes visible or finishes.
     */
    private var forceFullscreenLoader = true
    /**
     * Kept so that a second notification prompt is not stacked on one that is still showing.
     */
    private var notificationPromptDialog: AlertDialog? = null
    private val loadingTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 15000 ms after showLoadingState. If the overlay is still visible when it fires, the
     * loading state is replaced by the error panel; hideLoadingState cancels it.
     */
    private val loadingTimeoutRunnable = Runnable {
        if (binding.loadingOverlay.visibility == View.VISIBLE) {
            showErrorState("La plataforma tard\u00f3 demasiado en responder. Intenta nuevamente.")
        }
    }

    /**
     * Receives the token and message broadcasts only between onStart and onStop. Anything sent
     * while the activity is stopped does not reach this receiver.
     */
    private val nativeEventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_FCM_TOKEN -> {
                    val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
                    // Blank tokens are ignored, so an empty value never overwrites the stored
                    // token.
                    if (token.isNotBlank()) {
                        prefs().edit().putString(KEY_FCM_TOKEN, token).apply()
                        injectNativeState()
                    }
                }

                ACTION_FCM_MESSAGE -> {
                    injectNativeMessage(intent.getStringExtra(EXTRA_PAYLOAD_JSON).orEmpty())
                }
            }
        }
    }

    /**
     * The state is re-injected whether or not permission was granted, so the page always learns
     * the outcome of the request.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                fetchNativeFirebaseToken()
                Toast.makeText(this, R.string.notification_permission_title, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.notification_permission_denied_message, Toast.LENGTH_SHORT).show()
            }
            injectNativeState()
        }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // In both branches the pending web request is answered and cleared, so it is never
                // left waiting. The chooser opens only for a pending file input.
                pendingPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                pendingPermissionRequest = null
                if (filePathCallback != null) launchImageChooser(includeCamera = true)
            } else {
                pendingPermissionRequest?.deny()
                pendingPermissionRequest = null
                Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show()
                // Even after a denial, the chooser still opens without the camera option, so the
                // waiting file input gets an answer.
                if (filePathCallback != null) launchImageChooser(includeCamera = false)
            }
        }

    /**
     * Turns the chooser result into the URI array the file input expects. The cases are checked in
     * order: cancelled gives an empty array, then multiple clip items, then a single data URI,
     * then the camera output. Example: the user takes a photo, the result is RESULT_OK with no
     * data, so the callback receives cameraImageUri. With no pending callback, the result is
     * ignored.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult

            val uris: Array<Uri> = when {
                result.resultCode != Activity.RESULT_OK -> emptyArray()
                result.data?.clipData != null -> {
                    val clipData = result.data?.clipData ?: return@registerForActivityResult
                    Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
                }

                result.data?.data != null -> arrayOf(result.data!!.data!!)
                // No returned data: the picture was taken with the camera into cameraImageUri
                cameraImageUri != null -> arrayOf(cameraImageUri!!)
                else -> emptyArray()
            }

            // A cancel is reported as an empty array rather than null. Both cases end the web
            // input's wait.
            callback.onReceiveValue(uris)
            clearFileChooserState()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.retryButton.setOnClickListener {
            // Set before reload so the overlay appears even though the initial load has already
            // happened.
            forceFullscreenLoader = true
            hideErrorState()
            binding.webView.reload()
        }
        binding.swipeRefresh.setColorSchemeResources(R.color.dp_primary, R.color.dp_secondary)
        // Pull-to-refresh only when allowed for the page and the page is scrolled to the top
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            !isSwipeRefreshEnabledForUrl(currentPageUrl) ||
                binding.webView.canScrollVertically(-1) || binding.webView.scrollY > 0
        }
        binding.swipeRefresh.setOnRefreshListener {
            // Checked again because the page may have changed since the gesture began. On a
            // refresh-disabled page the spinner is simply stopped.
            if (isSwipeRefreshEnabledForUrl(currentPageUrl)) {
                binding.webView.reload()
            } else {
                binding.swipeRefresh.isRefreshing = false
            }
        }

        // The clients and the bridge must be attached before the first loadUrl. The token fetch
        // can run next, because its injection waits for hasFinishedInitialLoad anyway.
        configureBackNavigation()
        configureWebView()
        loadUrlFromIntent(intent)
        fetchNativeFirebaseToken()
    }

    override fun onStart() {
        super.onStart()
        if (!isNativeReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(ACTION_FCM_TOKEN)
                addAction(ACTION_FCM_MESSAGE)
            }
            // RECEIVER_NOT_EXPORTED keeps the receiver from being exposed to broadcasts from other
            // apps.
            ContextCompat.registerReceiver(
                this,
                nativeEventsReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            isNativeReceiverRegistered = true
        }
    }

    override fun onStop() {
        if (isNativeReceiverRegistered) {
            // unregisterReceiver throws if the receiver is not registered. The failure is
            // swallowed, and the flag is reset either way.
            runCatching { unregisterReceiver(nativeEventsReceiver) }
            isNativeReceiverRegistered = false
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent. Each new intent reloads from its
        // URL extra, or from the default URL.
        setIntent(intent)
        loadUrlFromIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> binding.webView.reload()
            // Uses the default URL when no page URL is known yet.
            R.id.action_open_in_browser -> openExternalUrl(currentPageUrl ?: DEFAULT_URL)
            R.id.action_privacy_policy -> loadInternalUrl(PRIVACY_POLICY_URL)
            R.id.action_notification_settings -> handleNotificationSettingsAction()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The pending chooser state is dropped and the bridge removed before the WebView is
        // destroyed, which happens before super.onDestroy.
        clearFileChooserState()
        binding.webView.removeJavascriptInterface("AndroidApp")
        binding.webView.destroy()
        super.onDestroy()
    }

    private fun configureWebView() {
        CookieManager.getInstance().apply {
            // Third-party cookies are enabled for this WebView only, while file access is off and
            // mixed content is never allowed.
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(binding.webView, true)
        }

        binding.webView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.parseColor("#12081F"))
            addJavascriptInterface(AndroidAppBridge(), "AndroidApp")

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowContentAccess = true
                allowFileAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = false
                setSupportMultipleWindows(false)
                // Appends the suffix to the WebView's own user agent, so every request carries it.
                userAgentString = "$userAgentString $DEFAULT_USER_AGENT_SUFFIX"
            }

            webViewClient = buildWebViewClient()
            webChromeClient = buildWebChromeClient()

            // Downloads are not handled in the WebView; the URL is handed to an external app.
            setDownloadListener { url, _, _, _, _ ->
                openExternalUrl(url)
            }

            // Re-evaluates pull-to-refresh on every scroll, so the gesture is enabled only when
            // the page is at the top.
            setOnScrollChangeListener { _, _, scrollY, _, _ ->
                updateSwipeRefreshAvailability(currentPageUrl, scrollY)
            }
        }
    }

    private fun buildWebViewClient() = object : WebViewClient() {
        // Returning false lets the WebView load the URL itself. A null request is treated that
        // way.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val targetUri = request?.url ?: return false
            return handleUrl(targetUri)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            currentPageUrl = url
            updateSwipeRefreshAvailability(url)
            binding.errorLayout.visibility = View.GONE
            // The overlay appears only for the first load or a forced reload. Later navigations
            // rely on the swipe spinner driven by onProgressChanged.
            if (!hasFinishedInitialLoad || forceFullscreenLoader) {
                showLoadingState()
            }
            super.onPageStarted(view, url, favicon)
        }

        // Hides the overlay at the first visible paint, which can come before onPageFinished.
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            currentPageUrl = url
            isFirstPageVisible = true
            forceFullscreenLoader = false
            updateSwipeRefreshAvailability(url)
            hideLoadingState()
            super.onPageCommitVisible(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // A null or about:blank finish loads the default page instead, and returns before the
            // initial load is marked as done.
            if (url == null || url == "about:blank") {
                loadInternalUrl(DEFAULT_URL)
                return
            }
            currentPageUrl = url
            forceFullscreenLoader = false
            hideLoadingState()
            binding.swipeRefresh.isRefreshing = false
            hasFinishedInitialLoad = true
            updateSwipeRefreshAvailability(url)
            // Runs after hasFinishedInitialLoad is set, because injectNativeState returns early
            // without it.
            injectNativeState()
            maybePromptForNotifications(url)
            super.onPageFinished(view, url)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            // Only main-frame responses with status 400 or above show the error panel. Example: a
            // 404 document shows "Error 404: …", a 404 image does nothing, and a missing status
            // counts as 0 and is ignored.
            if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                showErrorState("Error ${errorResponse?.statusCode}: no pudimos abrir la plataforma.")
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            if (request?.isForMainFrame == true) {
                // A null description falls back to the default connection error text inside
                // showErrorState.
                showErrorState(error?.description?.toString())
            }
            super.onReceivedError(view, request, error)
        }
    }

    private fun buildWebChromeClient() = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The spinner shows only mid-load (1 to 99) after the first load. Example: progress 45
            // on a later page shows it, while 100 or the first load's progress keeps it off,
            // because the overlay covers that case.
            binding.swipeRefresh.isRefreshing = newProgress in 1..99 && hasFinishedInitialLoad
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            incomingFilePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Any earlier input still waiting is answered with null before being replaced.
            // Returning true means this activity will answer the new callback.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = incomingFilePathCallback
            showAttachmentOptionsDialog()
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            if (request == null) {
                return
            }

            // Only requests that include video capture are held, and only that resource is ever
            // granted. Requests for anything else are denied outright.
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources) {
                pendingPermissionRequest = request
                requestCameraPermissionWithDisclosure(forWebCapture = true)
            } else {
                request.deny()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // Geolocation is always refused, and the refusal is not retained, so the page can ask
            // again.
            callback?.invoke(origin, false, false)
        }
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Walks the WebView history first and closes the activity only when no history
                    // is left.
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    private fun loadUrlFromIntent(intent: Intent?) {
        // An extra that is not an http or https URL on the allowed host is replaced by the default
        // URL.
        val targetUrl = sanitizeInternalUrl(intent?.getStringExtra(EXTRA_URL)) ?: DEFAULT_URL
        currentPageUrl = targetUrl
        // Scroll is passed as 0 because a new page starts at the top.
        updateSwipeRefreshAvailability(targetUrl, 0)
        binding.webView.loadUrl(targetUrl)
    }

    private fun loadInternalUrl(url: String) {
        val targetUrl = sanitizeInternalUrl(url) ?: DEFAULT_URL
        currentPageUrl = targetUrl
        updateSwipeRefreshAvailability(targetUrl, 0)
        binding.webView.loadUrl(targetUrl)
    }

    /**
     * Matches lowercased substrings against the hints. Example: ".../app/Login.php?x=1" becomes
     * ".../login.php?x=1", contains "/login.php", and returns false. A null or blank URL returns
     * true.
     */
    private fun isSwipeRefreshEnabledForUrl(url: String?): Boolean {
        val normalizedUrl = url.orEmpty().lowercase(Locale.US)
        if (normalizedUrl.isBlank()) {
            return true
        }

        return DISABLED_SWIPE_REFRESH_HINTS.none { hint ->
            normalizedUrl.contains(hint)
        }
    }

    /**
     * The default argument reads the WebView's scroll position at the time of the call.
     */
    private fun updateSwipeRefreshAvailability(url: String?, scrollY: Int = binding.webView.scrollY) {
        binding.swipeRefresh.isEnabled = isSwipeRefreshEnabledForUrl(url) && scrollY <= 0
    }

    /**
     * The return value tells the WebView whether the link was consumed: true means it was handled
     * here and must not load in the WebView.
     */
    private fun handleUrl(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase(Locale.US)) {
            "http", "https" -> {
                if (isAllowedHost(uri.host.orEmpty())) {
                    false
                } else {
                    openExternalUrl(uri.toString())
                    true
                }
            }

            "intent" -> {
                try {
                    // Only let the intent reach browsable activities, never an explicit component
                    val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    startActivity(intent)
                } catch (_: Exception) {
                    // The URI is parsed again inside runCatching, because the first parse may have
                    // been what failed.
                    val fallbackUrl = runCatching {
                        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                            .getStringExtra("browser_fallback_url")
                    }.getOrNull()

                    // A fallback on the allowed host stays in the WebView; any other fallback goes
                    // to an external app.
                    if (!fallbackUrl.isNullOrBlank()) {
                        val fallbackHost = Uri.parse(fallbackUrl).host.orEmpty()
                        if (isAllowedHost(fallbackHost)) {
                            loadInternalUrl(fallbackUrl)
                        } else {
                            openExternalUrl(fallbackUrl)
                        }
                    } else {
                        Toast.makeText(this, R.string.link_open_error, Toast.LENGTH_LONG).show()
                    }
                }
                // Intent links are never loaded by the WebView, whatever the outcome.
                true
            }

            else -> {
                // Other schemes, such as mailto or tel, go to the system. Without a handler, a
                // toast is shown.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.link_open_error, Toast.LENGTH_LONG).show()
                }
                true
            }
        }
    }

    private fun isAllowedHost(host: String): Boolean {
        return host == ALLOWED_HOST || host.endsWith(".$ALLOWED_HOST")
    }

    private fun sanitizeInternalUrl(candidate: String?): String? {
        if (candidate.isNullOrBlank()) {
            return null
        }

        // Returns the candidate string unchanged when it passes, and null for other schemes, other
        // hosts or a parse failure.
        return try {
            val uri = Uri.parse(candidate)
            val isWebScheme = uri.scheme == "https" || uri.scheme == "http"
            if (isWebScheme && isAllowedHost(uri.host.orEmpty())) candidate else null
        } catch (_: Exception) {
            null
        }
    }

    private fun openExternalUrl(rawUrl: String) {
        val externalUri = Uri.parse(rawUrl)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, externalUri))
        } catch (_: ActivityNotFoundException) {
            // With no app to open the URL, the raw URL is shown so the user can still see it.
            Toast.makeText(this, rawUrl, Toast.LENGTH_LONG).show()
        }
    }

    private fun showErrorState(message: String?) {
        hideLoadingState()
        binding.swipeRefresh.isRefreshing = false
        binding.errorLayout.visibility = View.VISIBLE
        // Hiding the overlay also cancels its timeout, so the timeout cannot fire over the error
        // panel.
        binding.errorMessage.text = message ?: getString(R.string.connection_error_message)
    }

    private fun hideErrorState() {
        binding.errorLayout.visibility = View.GONE
    }

    private fun showLoadingState() {
        binding.loadingOverlay.visibility = View.VISIBLE
        // Removing before posting restarts the 15-second timer on every load, so only one timeout
        // is ever pending.
        loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable)
        loadingTimeoutHandler.postDelayed(loadingTimeoutRunnable, 15000)
    }

    private fun hideLoadingState() {
        loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable)
        binding.loadingOverlay.visibility = View.GONE
    }

    /**
     * Allow leads to the camera path, and Later opens the gallery-only chooser. Back or an outside
     * tap triggers the cancel listener, which answers the input with null; the button handlers do
     * not trigger it.
     */
    private fun showAttachmentOptionsDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.camera_permission_title)
            .setMessage(R.string.camera_permission_message)
            .setPositiveButton(R.string.allow) { _, _ ->
                requestCameraPermissionWithDisclosure(forWebCapture = false)
            }
            .setNegativeButton(R.string.later) { _, _ ->
                launchImageChooser(includeCamera = false)
            }
            .setOnCancelListener {
                filePathCallback?.onReceiveValue(null)
                clearFileChooserState()
            }
            .show()
    }

    private fun requestCameraPermissionWithDisclosure(forWebCapture: Boolean) {
        // With the permission already held, a web capture request is granted at once and a file
        // input goes straight to the chooser. Otherwise the OS request is shown, and
        // cameraPermissionLauncher handles both cases.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (forWebCapture) {
                pendingPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                pendingPermissionRequest = null
            } else {
                launchImageChooser(includeCamera = true)
            }
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchImageChooser(includeCamera: Boolean) {
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            // One image only, so the result usually arrives in data rather than clipData.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }

        val initialIntents = mutableListOf<Intent>()
        // Permission is checked again, so the camera entry appears only when CAMERA is held right
        // now.
        if (includeCamera && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraIntent()?.let(initialIntents::add)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
        }

        fileChooserLauncher.launch(chooserIntent)
    }

    private fun createCameraIntent(): Intent? {
        val imageFile = createTempImageFile()
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(
            this,
            "shop.digitalpremium.app.fileprovider",
            imageFile
        )

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            // Grants the camera app read and write access to the URI, so it can store the photo
            // there.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        // Returns null when no app can take pictures, and the chooser then offers files only.
        return if (cameraIntent.resolveActivity(packageManager) != null) cameraIntent else null
    }

    private fun createTempImageFile(): File {
        // The timestamp only prefixes the name; createTempFile adds a unique part, so two photos
        // in the same second do not collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val baseDir = File(cacheDir, "camera").apply { mkdirs() }
        return File.createTempFile("dp_${timeStamp}_", ".jpg", baseDir)
    }

    private fun clearFileChooserState() {
        filePathCallback = null
        cameraImageUri = null
    }

    private fun maybePromptForNotifications(currentUrl: String?) {
        // Never prompts on the login or privacy policy page, nor while a prompt is still showing.
        if (currentUrl?.contains("login.php") == true || currentUrl == PRIVACY_POLICY_URL ||
            notificationPromptDialog?.isShowing == true
        ) {
            return
        }

        // The prompt is shown at most once, since both Allow and Later record it. "View policy"
        // records nothing, so the prompt returns once a page other than the policy finishes loading.
        if (prefs().getBoolean(KEY_NOTIFICATION_PROMPTED, false)) {
            return
        }

        if (notificationPermissionState() == NOTIFICATION_PERMISSION_GRANTED) {
            prefs().edit().putBoolean(KEY_NOTIFICATION_PROMPTED, true).apply()
            return
        }

        // The policy URL is excluded above, so tapping "View policy" never causes the prompt to
        // appear again on that page.
        notificationPromptDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(getString(R.string.notification_permission_message) + "\n\n" + getString(R.string.privacy_policy_message))
            .setPositiveButton(R.string.allow) { _, _ ->
                prefs().edit().putBoolean(KEY_NOTIFICATION_PROMPTED, true).apply()
                requestNotificationPermission()
            }
            .setNegativeButton(R.string.later) { _, _ ->
                prefs().edit().putBoolean(KEY_NOTIFICATION_PROMPTED, true).apply()
                injectNativeState()
            }
            .setNeutralButton(R.string.view_policy) { _, _ ->
                loadInternalUrl(PRIVACY_POLICY_URL)
            }
            .show()
    }

    private fun requestNotificationPermission() {
        // Before Android 13 there is no runtime notification permission, so the token is simply
        // fetched and the state pushed to the page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            fetchNativeFirebaseToken()
            injectNativeState()
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            fetchNativeFirebaseToken()
            injectNativeState()
            return
        }

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun handleNotificationSettingsAction() {
        // A runtime request is made only in the "default" state. Once permission is granted or the
        // prompt has been recorded, the menu opens the system settings page instead.
        if (notificationPermissionState() == NOTIFICATION_PERMISSION_DEFAULT) {
            requestNotificationPermission()
        } else {
            openNotificationSettings()
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    /**
     * Returns the strings of the web Notification.permission API. Below Android 13 only the
     * app-level switch counts. From 13 on, "granted" needs both the runtime permission and enabled
     * notifications; otherwise a recorded prompt gives "denied" and anything else gives "default".
     * Example: Later tapped on Android 14 gives "denied".
     */
    private fun notificationPermissionState(): String {
        val areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                if (areNotificationsEnabled) NOTIFICATION_PERMISSION_GRANTED else NOTIFICATION_PERMISSION_DENIED
            }

            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && areNotificationsEnabled -> {
                NOTIFICATION_PERMISSION_GRANTED
            }

            prefs().getBoolean(KEY_NOTIFICATION_PROMPTED, false) -> {
                NOTIFICATION_PERMISSION_DENIED
            }

            else -> NOTIFICATION_PERMISSION_DEFAULT
        }
    }

    private fun fetchNativeFirebaseToken() {
        // A failed task is ignored without a retry. A successful non-blank token is stored and
        // pushed to the page.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }

                val token = task.result.orEmpty()
                if (token.isNotBlank()) {
                    prefs().edit().putString(KEY_FCM_TOKEN, token).apply()
                    injectNativeState()
                }
            }
    }

    private fun injectNativeState() {
        // Before the first finished load nothing is sent, and nothing is queued; the state is
        // injected again by onPageFinished.
        if (!hasFinishedInitialLoad) {
            return
        }

        val prefs = prefs()
        val token = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
        val permissionState = notificationPermissionState()

        // JSONObject.quote turns each value into an escaped JavaScript string literal. Both events
        // carry the same permission state.
        val script = """
            (function() {
                window.__DP_NATIVE_APP__ = true;
                window.androidFCMToken = ${JSONObject.quote(token)};
                window.dispatchEvent(new CustomEvent('dp-native-ready', {
                    detail: {
                        token: ${JSONObject.quote(token)},
                        notificationPermission: ${JSONObject.quote(permissionState)}
                    }
                }));
                window.dispatchEvent(new CustomEvent('dp-notification-permission-change', {
                    detail: { state: ${JSONObject.quote(permissionState)} }
                }));
            })();
        """.trimIndent()

        binding.webView.evaluateJavascript(script, null)
    }

    private fun injectNativeMessage(payloadJson: String) {
        // Messages that arrive before the first finished load, or with a blank payload, are
        // dropped rather than queued.
        if (!hasFinishedInitialLoad || payloadJson.isBlank()) {
            return
        }

        val script = """
            (function() {
                window.dispatchEvent(new CustomEvent('dp-native-message', {
                    detail: $payloadJson
                }));
            })();
        """.trimIndent()

        binding.webView.evaluateJavascript(script, null)
    }

    /**
     * Holds the FCM token and the prompt flag for this activity and its bridge, in a private file.
     */
    private fun prefs(): SharedPreferences {
        return getSharedPreferences("digitalpremium_native", MODE_PRIVATE)
    }

    /**
     * WebView calls these methods on its own background thread, so any method that touches UI or
     * the WebView posts its work with runOnUiThread.
     */
    inner class AndroidAppBridge {
        @JavascriptInterface
        fun isNativeApp(): Boolean = true

        @JavascriptInterface
        fun getFCMToken(): String = prefs().getString(KEY_FCM_TOKEN, "").orEmpty()

        @JavascriptInterface
        fun getNotificationPermissionState(): String = notificationPermissionState()

        @JavascriptInterface
        fun requestNotificationPermission(): String {
            runOnUiThread {
                this@MainActivity.requestNotificationPermission()
            }
            return notificationPermissionState()
        }

        @JavascriptInterface
        fun openNotificationSettings() {
            runOnUiThread {
                this@MainActivity.openNotificationSettings()
            }
        }

        @JavascriptInterface
        fun openPrivacyPolicy() {
            runOnUiThread {
                loadInternalUrl(PRIVACY_POLICY_URL)
            }
        }
    }

    companion object {
        private const val DEFAULT_URL = "https://portal-app.example/app/login.php"
        private const val PRIVACY_POLICY_URL = "https://portal-app.example/app/privacy.php"
        private const val EXTRA_URL = "extra_url"
        private const val ACTION_FCM_TOKEN = "shop.digitalpremium.app.ACTION_FCM_TOKEN"
        private const val ACTION_FCM_MESSAGE = "shop.digitalpremium.app.ACTION_FCM_MESSAGE"
        private const val EXTRA_TOKEN = "extra_token"
        private const val EXTRA_PAYLOAD_JSON = "extra_payload_json"
        private const val ALLOWED_HOST = "portal-app.example"
        private const val DEFAULT_USER_AGENT_SUFFIX = "PortalShell/1.0"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_NOTIFICATION_PROMPTED = "notification_prompt_shown"
        private const val NOTIFICATION_PERMISSION_GRANTED = "granted"
        private const val NOTIFICATION_PERMISSION_DENIED = "denied"
        private const val NOTIFICATION_PERMISSION_DEFAULT = "default"
        /**
         * Entries are lowercase path fragments, because isSwipeRefreshEnabledForUrl lowercases the
         * URL before matching by substring.
         */
        private val DISABLED_SWIPE_REFRESH_HINTS = listOf(
            "/login.php",
            "/register.php",
            "/request_access.php",
            "/activate.php",
            "/register_referral.php",
            "/referral_landing.php",
            "/delete_account.php",
            "/privacy.php"
        )
    }
}
