package shop.digitalpremium.app;

/**
 * Compile-time configuration used across the application.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "shop.digitalpremium.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3";

    public static final String BASE_URL = "https://app-host.example/app/login.php";

    public static final String ALLOWED_HOST = "app-host.example";

    public static final String PRIVACY_URL = "https://app-host.example/app/privacy.php";

    public static final boolean FIREBASE_NATIVE_ENABLED = true;
}
