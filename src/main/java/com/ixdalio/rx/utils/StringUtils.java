package com.ixdalio.rx.utils;

public class StringUtils {

    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
