/*
 * Holds global static on/off switches for sending, logging, test and upgrade modes.
 */
package app.datalog;

public abstract class LogSwitches {
    public static boolean sendEnabled = false;
    public static boolean logEnabled = true;
    public static boolean testMode = false;
    public static boolean upgradeMode = false;
}
