package com.syvimex.home;

/**
 * Number checks for server answers.
 */
public abstract class NumericUtils {

    /**
     * True for a non-empty string of decimal digits only, such as "42".
     */
    public static boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) return false;
        }
        return str.length() > 0;
    }
}
