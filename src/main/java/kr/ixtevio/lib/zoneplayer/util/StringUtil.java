/*
 * Null-tolerant string tests: null is blank, is equal only to null, and never matches a prefix or
 * a substring.
 */
package kr.ixtevio.lib.zoneplayer.util;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        // Trimming first makes whitespace-only text blank, e.g. "  " gives true.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean startsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    public static boolean contains(String str, String searchStr) {
        return str != null && searchStr != null && str.contains(searchStr);
    }
}
