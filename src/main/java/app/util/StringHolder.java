/*
 * Exposes one static string, null at start, read as a channel source.
 */
package app.util;

public class StringHolder {
    private static String value;

    public static String getValue()
    {
        return value;
    }
}
