// Replacement for an outside string helper (stubs/), written from its callers.
package support.outline.string.helper;

public class ConcatHelper {
    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String a, String b) {
        return a.concat(b);
    }
}
