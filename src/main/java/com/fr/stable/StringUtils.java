/*
 * String helpers that treat null like an empty string where that makes sense.
 */
package com.fr.stable;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim drops leading and trailing characters up to a space, so tabs and newlines alone
        // also count as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(String separator, String... parts) {
        // A null array gives EMPTY; a null element inside it is written as "null".
        return parts == null ? EMPTY : String.join(separator, parts);
    }

    /**
     * Replaces each {@code {}} in turn with the next argument.
     */
    public static String messageFormat(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // Each argument fills the next placeholder after from; once none is left, the
            // remaining arguments are ignored.
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        // Example: "a={}, b={}" with 1 and 2 gives "a=" + 1, then ", b=" + 2, and an empty tail:
        // "a=1, b=2"; with too few arguments the later placeholders stay as "{}".
        return sb.append(pattern.substring(from)).toString();
    }
}
