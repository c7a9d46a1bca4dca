package com.jalnelin.representative.util;

public class Utils {

    /**
     * Encodes a numeric ID to the short string form used in request paths (lower-case radix 36).
     */
    public static String encode(long id) {
        // For example, 36 gives "10" and 35 gives "z"; a negative ID keeps its minus sign.
        return Long.toString(id, 36);
    }
}
