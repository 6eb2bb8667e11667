/*
 * Plain holder for a status string, enabled flag, version label and last error, with their
 * defaults.
 */
package com.syvimex.OHA;

public class OhaState {
    public String status = "NA";

    public boolean enabled = false;
    public String version = "old";
    public String lastError = null;
}
