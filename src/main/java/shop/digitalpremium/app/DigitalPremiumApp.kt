/*
 * Application startup: it sets up Firebase from string resources unless an app instance already
 * exists, then registers the high-importance notification channel. The messaging service posts to
 * that channel by way of CHANNEL_ID. Both steps run on every process start before any component is
 * created.
 */
package shop.digitalpremium.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class DigitalPremiumApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initializeFirebaseIfConfigured()
        ensureNotificationChannel()
    }

    private fun initializeFirebaseIfConfigured() {
        // Firebase may already have been initialized automatically, and initializing the default
        // app a second time throws, so manual setup is skipped in that case.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            return
        }

        val options = FirebaseOptions.Builder()
            .setApiKey(getString(R.string.firebase_api_key))
            .setApplicationId(getString(R.string.firebase_android_app_id))
            .setProjectId(getString(R.string.firebase_project_id))
            .setGcmSenderId(getString(R.string.firebase_sender_id))
            .setStorageBucket(getString(R.string.firebase_storage_bucket))
            .build()

        try {
            FirebaseApp.initializeApp(this, options)
        } catch (exception: IllegalStateException) {
            Log.w(TAG, "Firebase was already initialized.", exception)
        } catch (exception: Exception) {
            Log.e(TAG, "Unable to initialize Firebase.", exception)
        }
    }

    private fun ensureNotificationChannel() {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = getString(R.string.notification_channel_description)
        // This is safe to call on every launch: re-creating an existing ID updates the name and
        // description but keeps the importance the user chose.
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * The messaging service builds notifications with this ID, so renaming it creates a
         * separate channel.
         */
        const val CHANNEL_ID = "webchat_notifications"
        private const val TAG = "DigitalPremiumApp"
    }
}
