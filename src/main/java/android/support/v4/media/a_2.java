package android.support.v4.media;

/**
 * String building helper that the web clients use for their log and error messages.
 */
public final class a_2 {

    private a_2() {}

    /** A new builder that starts with the given text. */
    public static StringBuilder f(String string) {
        return new StringBuilder(string);
    }
}
