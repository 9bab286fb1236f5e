/*
 * Builds prefixed log tags and offers level-named logging methods. Every logging method has an
 * empty body, so calls through them write nothing.
 */
package obrano.vertbaudetde.utils;

public class LogUtils {
    private static final String LOG_PREFIX = "VertbaudetDE_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Tags are capped at 23 characters and the prefix takes 13, so a name longer than 10 is cut to
     * its first 9. For example, MainActivity gives VertbaudetDE_MainActiv, which is 22 characters.
     */
    public static String makeLogTag(String str) {
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
    }

    public static void LOGV(final String tag, String message) {
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
    }

    public static void LOGI(final String tag, String message) {
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
    }

    public static void LOGW(final String tag, String message) {
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
    }

    public static void LOGE(final String tag, String message) {
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
    }

    /**
     * Private, so the class is reached only through its static methods.
     */
    private LogUtils() {
    }
}
