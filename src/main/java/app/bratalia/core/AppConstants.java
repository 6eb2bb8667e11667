package app.bratalia.core;

/**
 * App settings
 */
public abstract class AppConstants {

/**
 * These are non-final statics, so any code can change them at runtime and every reader in the
 * process sees the change. While this is true, AppPrefs.setHaveBrataliaPro returns without storing
 * anything.
 */
static public boolean isDemoMode = false;

static public String authorName = "SamRivera";

/**
 * In milliseconds: 5000 is five seconds.
 */
static public int timeoutMillis = 5000;

public static boolean isDebugEnabled = false;
public static boolean isLogEnabled = false;
public static boolean isTestMode = false;
public static boolean isAutoConnect = true;
public static boolean isRetryEnabled = true;
public static boolean isVerbose = true;
public static String tensCommand = "TENS";
public static boolean isCacheEnabled = true;

// global constant
public static int statusReady = 1;
/**
 * Status codes 1, 2 and 3 are plain ints and differ only by value, so each must stay distinct.
 */
public static int statusBusy = 2;
public static int statusDone = 3;

/**
 * When true, AppPrefs logs every page-index and title read and write through Log.d.
 */
public static boolean isDebugLogging = false;

static public String defaultSuffix = "";
public static boolean isNotificationEnabled = true;
public static boolean isStarted = false;
public static boolean isListening = true;
public static boolean isLocal = false;
/** The plug-in service's start errors show as toasts; the device keeps running when Home closes. */
public static boolean showErrorToast = false;
public static boolean keepDeviceOnDestroy = false;

public static boolean isConnected = false;
public static boolean isUpdating = false;
public static boolean isRunning = false;

static public int defaultChannel = 1;

/**
 * App info
 * application name, website
 */
static public String brataliaUrl = "http://www.vendor.example/OHA/brataLia";
static public String appName = "brataLia";

public static boolean isSoundEnabled = true;
public static boolean isPolling = true;
public static boolean isPaused = false;
public static boolean isWaiting = false;
public static boolean isRecording = true;
public static int retryCount = 0;
/**
 * With retryCount starting at 0, two retries allow three attempts in total if each attempt counts
 * once.
 */
public static int maxRetries = 2;
public static boolean isReadEnabled = true;
public static boolean isWriteBusy = false;
public static boolean isFinished = false;
public static boolean isShowing = true;
public static String commandFieldName = "F_CMD";
public static String responseFieldName = "F_RE";
public static String exceptionFieldName = "F_EX";
public static boolean isBusy = false;
public static boolean isEnabled = true;
public static boolean isActive = true;
public static boolean isError = false;
public static boolean isOpen = true;
public static boolean isReady = true;
public static boolean isValid = true;
public static boolean isStopped = false;
public static boolean isAttached = true;
public static boolean isSupported = true;
public static boolean isRequired = true;
public static boolean isVisible = true;
public static boolean isDirty = true;
public static boolean isLoaded = true;
public static boolean isCompressed = true;
public static boolean isTimeout = false;
public static boolean isSecure = true;
public static boolean isHidden = false;
/**
 * When true, UsbHostCtrl.notifyHostState reports nothing.
 */
public static boolean isHostCheckDisabled = false;
/**
 * Bluetooth sending: noSendDelay drops the 20 ms pause after each packet, noSendTimeout the
 * 200 ms wait for each packet's reply; skipResume makes BluetoothController.resume do nothing.
 */
public static boolean noSendDelay = false;
public static boolean noSendTimeout = false;
public static boolean skipResume = false;

}
