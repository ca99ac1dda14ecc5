package unnamed;

/**
 * Static helpers shared by the app.
 */
public final class AppUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Removes every trailing occurrence of suffix from text.
     */
    public static String trimEnd(String text, String suffix) {
        while (text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        return text;
    }
}
