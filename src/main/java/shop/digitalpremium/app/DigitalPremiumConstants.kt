/*
 * Holds the shared string keys for the preferences file, package-scoped broadcast actions and
 * intent extras. The messaging service and any receivers or activities must use these same values
 * to exchange tokens and payloads.
 */
package shop.digitalpremium.app

object DigitalPremiumConstants {
    const val PREFS_NAME = "digitalpremium_native"
    const val PREF_FCM_TOKEN = "fcm_token"
    const val PREF_NOTIFICATION_PROMPT_SHOWN = "notification_prompt_shown"
    const val ACTION_FCM_TOKEN = "shop.digitalpremium.app.ACTION_FCM_TOKEN"
    const val ACTION_FCM_MESSAGE = "shop.digitalpremium.app.ACTION_FCM_MESSAGE"
    const val EXTRA_TOKEN = "extra_token"
    const val EXTRA_PAYLOAD_JSON = "extra_payload_json"
    const val EXTRA_URL = "extra_url"
}
