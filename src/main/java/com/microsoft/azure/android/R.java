package com.microsoft.azure.android;

/**
 * Resource IDs of this library.
 */
public final class R {
    /**
     * Prevents the creation of this class.
     */
    private R() {
    }

    /**
     * String resource IDs.
     */
    public static final class string {
        /**
         * Prevents the creation of this class.
         */
        private string() {
        }

        public static final int dummyString = 2131558578;
    }
}
