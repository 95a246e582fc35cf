package rx.internal.util;

/**
 * Test-scope copy of RxJava's class: under Robolectric the original loads android.os.Build through
 * the system class loader and fails with an Error it does not catch. This one reads the SDK level
 * directly.
 */
public final class PlatformDependent {

    /**
     * 0 is never a real SDK level, so it can mark "not Android".
     */
    public static final int ANDROID_API_VERSION_IS_NOT_ANDROID = 0;

    /**
     * Resolved once, when the class loads.
     */
    private static final int ANDROID_API_VERSION = resolveAndroidApiVersion();

    public static boolean isAndroid() {
        return ANDROID_API_VERSION != ANDROID_API_VERSION_IS_NOT_ANDROID;
    }

    public static int getAndroidApiVersion() {
        return ANDROID_API_VERSION;
    }

    private static int resolveAndroidApiVersion() {
        // Catches Throwable, not Exception, because a failed class load throws an Error; any
        // failure counts as not Android.
        try {
            return android.os.Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            return ANDROID_API_VERSION_IS_NOT_ANDROID;
        }
    }
}
