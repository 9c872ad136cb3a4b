/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in private preferences and
 * then broadcast within the app package. Each incoming message is broadcast as a target URL plus
 * its data map as JSON, then shown as a notification whose tap opens MainActivity with the same
 * two extras. The title and body come from the notification block, then from data keys, then from
 * string resources.
 */
package shop.digitalpremium.app

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class DigitalPremiumFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is persisted before the broadcast, so it stays readable from preferences even
        // when no receiver is registered.
        saveToken(token)

        val tokenIntent = Intent(DigitalPremiumConstants.ACTION_FCM_TOKEN).apply {
            // Limits delivery to this app's own receivers.
            setPackage(packageName)
            putExtra(DigitalPremiumConstants.EXTRA_TOKEN, token)
        }
        sendBroadcast(tokenIntent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.notification_fallback_title)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: getString(R.string.notification_fallback_body)
        // Falls back to the login page when the data has no "url" key.
        val targetUrl = message.data["url"] ?: "https://shop.example/app/login.php"
        // Data values are strings, and an empty map yields "{}".
        val dataJson = JSONObject(message.data).toString()

        val messageIntent = Intent(DigitalPremiumConstants.ACTION_FCM_MESSAGE).apply {
            setPackage(packageName)
            putExtra(DigitalPremiumConstants.EXTRA_URL, targetUrl)
            putExtra(DigitalPremiumConstants.EXTRA_PAYLOAD_JSON, dataJson)
        }
        sendBroadcast(messageIntent)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity, which receives the extras in onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(DigitalPremiumConstants.EXTRA_URL, targetUrl)
            putExtra(DigitalPremiumConstants.EXTRA_PAYLOAD_JSON, dataJson)
        }

        // The request code is the URL hash, and extras do not affect PendingIntent matching. So
        // notifications with the same URL share one PendingIntent, and UPDATE_CURRENT gives them
        // all the latest payload.
        val pendingIntent = PendingIntent.getActivity(
            this,
            targetUrl.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, DigitalPremiumApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.dp_app_icon))
            .setContentTitle(title)
            .setContentText(body)
            .setColor(ContextCompat.getColor(this, R.color.dp_primary))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .build()

        // Before API 33 no runtime permission exists. Without the grant, only the notification is
        // dropped, because the broadcast has already been sent.
        val canPostNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

        if (canPostNotifications) {
            NotificationManagerCompat.from(this)
                .notify(createNotificationId(message, targetUrl), notification)
        }
    }

    /**
     * For example, with chat_id 5 and message_id 9 the key is "5-9-<url>". With both ids missing
     * it becomes "--<url>", so such notifications replace each other.
     */
    private fun createNotificationId(message: RemoteMessage, targetUrl: String): Int {
        val chatId = message.data["chat_id"].orEmpty()
        val messageId = message.data["message_id"].orEmpty()
        return "${chatId}-${messageId}-$targetUrl".hashCode()
    }

    private fun saveToken(token: String) {
        // apply() writes to disk asynchronously.
        prefs().edit().putString(DigitalPremiumConstants.PREF_FCM_TOKEN, token).apply()
    }

    private fun prefs() = getSharedPreferences(DigitalPremiumConstants.PREFS_NAME, MODE_PRIVATE)
}
