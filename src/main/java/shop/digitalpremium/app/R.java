package shop.digitalpremium.app;

/**
 * Resource identifiers for the app module.
 */
public final class R {
    private R() { }

    public static final class color {
        public static int dp_background = 2131034212;
        public static int dp_on_primary = 2131034213;
        public static int dp_on_primary_container = 2131034214;
        public static int dp_on_secondary = 2131034215;
        public static int dp_on_surface = 2131034216;
        public static int dp_on_surface_variant = 2131034217;
        public static int dp_primary = 2131034218;
        public static int dp_primary_container = 2131034219;
        public static int dp_secondary = 2131034220;
        public static int dp_surface = 2131034221;
        public static int ic_launcher_background = 2131034228;
        private color() { }
    }

    public static final class drawable {
        public static int brand_badge_background = 2131165305;
        public static int brand_mark_background = 2131165306;
        public static int dp_app_icon = 2131165341;
        public static int dp_brand_logo = 2131165342;
        public static int dp_splash_logo = 2131165343;
        public static int ic_brand_logo = 2131165347;
        public static int ic_error_state = 2131165356;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_notification = 2131165366;
        public static int splash_background = 2131165442;
        private drawable() { }
    }

    public static final class id {
        public static int action_notification_settings = 2131230784;
        public static int action_open_in_browser = 2131230785;
        public static int action_privacy_policy = 2131230786;
        public static int action_refresh = 2131230787;
        public static int errorLayout = 2131230883;
        public static int errorMessage = 2131230884;
        public static int loadingLogo = 2131230944;
        public static int loadingMessage = 2131230945;
        public static int loadingOverlay = 2131230946;
        public static int loadingProgress = 2131230947;
        public static int retryButton = 2131231060;
        public static int swipeRefresh = 2131231124;
        public static int webView = 2131231186;
        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() { }
    }

    public static final class menu {
        public static int main_menu = 2131558400;
        private menu() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() { }
    }

    public static final class string {
        public static int allow = 2131820571;
        public static int app_name = 2131820573;
        public static int camera_permission_denied = 2131820588;
        public static int camera_permission_message = 2131820589;
        public static int camera_permission_title = 2131820590;
        public static int connection_error_message = 2131820613;
        public static int connection_error_title = 2131820614;
        public static int firebase_android_app_id = 2131820621;
        public static int firebase_api_key = 2131820622;
        public static int firebase_project_id = 2131820623;
        public static int firebase_sender_id = 2131820624;
        public static int firebase_storage_bucket = 2131820625;
        public static int gcm_defaultSenderId = 2131820626;
        public static int google_api_key = 2131820627;
        public static int google_app_id = 2131820628;
        public static int google_crash_reporting_api_key = 2131820629;
        public static int google_storage_bucket = 2131820630;
        public static int later = 2131820634;
        public static int link_open_error = 2131820635;
        public static int loading_brand_mark = 2131820636;
        public static int loading_message = 2131820637;
        public static int loading_message_subtitle = 2131820638;
        public static int menu_notification_settings = 2131820677;
        public static int menu_open_in_browser = 2131820678;
        public static int menu_privacy_policy = 2131820679;
        public static int menu_refresh = 2131820680;
        public static int native_app_marker = 2131820743;
        public static int notification_fallback_body = 2131820746;
        public static int notification_fallback_title = 2131820747;
        public static int notification_permission_denied_message = 2131820748;
        public static int notification_permission_message = 2131820749;
        public static int notification_permission_title = 2131820750;
        public static int notification_channel_description = 2131820744;
        public static int notification_channel_name = 2131820745;
        public static int notifications_not_supported = 2131820751;
        public static int privacy_policy_message = 2131820757;
        public static int project_id = 2131820758;
        public static int retry = 2131820759;
        public static int view_policy = 2131820767;
        private string() { }
    }

    public static final class style {
        public static int Theme_DigitalPremium = 2131886638;
        public static int ThemeOverlay_DigitalPremium_Dialog = 2131886729;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017155;
        private xml() { }
    }
}
