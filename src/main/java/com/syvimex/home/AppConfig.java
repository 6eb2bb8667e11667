package com.syvimex.home;

import app.bratalia.core.AppConstants;
import app.datalog.LogSwitches;

abstract public class AppConfig {

    public static boolean logEnabled;
    public static boolean isDebug = true;
    // controller page: the compact dial layout, error logs of the stored layout, one-hour cap on count-up runs
    public static boolean compactLayout = true;
    public static boolean errorLogEnabled = true;
    public static boolean autoSaveRunData = true;
    public static String logTag = "MyTag";
    public static boolean disableSwipe = false;

    public static boolean featureA = false;
    public static boolean featureA0 = false;
    public static boolean featureB = false;
    public static boolean featureB0 = true;
    public static boolean featureC = false;
    public static boolean featureC0 = true;
    public static boolean featureD = true;
    public static boolean featureD0 = false;
    public static boolean featureE = true;
    public static boolean featureE0 = false;
    public static boolean featureF = false;
    public static boolean featureF0 = false;
    public static int loadingMode = 2;
    public static boolean featureG0 = true;
    public static int featureH = 2;
    public static boolean featureH0 = false;
    public static boolean featureI = false;
    public static boolean featureI0 = false;
    public static boolean featureJ = false;
    public static boolean featureJ0 = false;
    public static boolean featureK = false;
    public static boolean featureK0 = true;
    public static boolean featureL = false;
    public static boolean featureL0 = false;
    public static boolean featureM = false;
    public static boolean featureM0 = false;
    public static boolean featureN = false;
    public static String pendingScript = "";
    public static boolean featureO = true;
    public static boolean featureO0 = false;
    public static final boolean featureP = true;
    public static boolean featureP0 = false;
    public static final boolean featureQ = false;
    public static boolean featureQ0 = true;
    public static boolean featureR0 = true;
    public static final boolean featureS = false;
    public static boolean featureS0 = false;
    public static boolean featureT0 = false;
    public static final boolean searchViewEnabled = false;
    public static String autoLoginScript = "$(\"#login-form .v-input__control input\").eq(0).val(\"demo@example\");\n" +
            "$(\"#login-form .v-input__control input\").eq(1).val(\"YOUR_PASSWORD\");\n" +
            "$(\"#login-form\").submit();";
    public static boolean featureU0 = false;
    public static boolean featureV = true;
    public static boolean featureW = true;
    public static boolean featureW0 = true;
    public static boolean featureX = true;
    public static boolean featureX0 = true;
    public static boolean featureY = true;
    public static boolean featureY0 = true;
    public static boolean featureZ = true;
    public static boolean featureZ0 = false;
    public static String baseUrl = "http://www.vendor.example/APP/brataLia";
    public static String urlQuerySuffix = "?aaccbb=";
    public static String fullDefaultUrl;
    public static String defaultUrl = "file:///android_asset/html/default";
    public static String defaultPage = "default.html";
    public static int defaultChannel = 1;
    public static int serverPort = 10001;
    public static int flagC = 1;
    public static String versionFileName = "app_version_file.json";
    public static String appName = "brataLia";
    public static String primaryHost = "www.vendor.example";
    public static String secondaryHost = "www.corp.example";
    public static boolean flagA0 = false;
    public static boolean flagA1 = true;
    public static boolean flagB0 = true;
    public static boolean flagC0 = true;
    public static boolean flagC1 = false;
    public static final boolean featureC1 = false;
    public static boolean featureG1 = true;
    public static boolean flagD1 = true;
    public static String homeUrl = "http://www.corp.example/";
    public static boolean featureD1 = false;
    public static boolean featureE1 = true;
    public static boolean featureF1 = false;
    public static String indexUrl = "http://www.corp.example/index.html";
    public static boolean flagD0 = false;
    public static boolean flagE = false;
    public static boolean flagE0 = false;
    public static boolean flagF = true;
    public static boolean flagF0 = true;
    public static boolean flagG = true;
    public static final boolean featureU = false;
    public static String developerName = "DevUser";
    public static boolean flagH = true;
    public static boolean featureH1 = true;
    public static boolean featureM1 = false;
    public static boolean flagI = true;
    public static boolean flagJ0 = false;
    public static boolean flagJ = true;
    public static boolean flagK0 = true;
    public static boolean flagK = false;
    public static boolean flagL0 = true;
    public static boolean flagL = true;
    public static final boolean featureB1 = !isDebug;
    public static boolean flagL1 = false;
    public static boolean flagM1 = true;
    public static final boolean featureN1 = !isDebug;
    public static final boolean featureO1 = !isDebug;
    public static boolean flagM = true;
    public static boolean flagM0 = true;
    public static boolean flagN = false;
    public static boolean flagN0 = true;
    public static boolean flagQ0 = true;
    public static boolean flagO = false;
    public static boolean flagO0 = false;
    public static boolean flagP = false;
    public static boolean flagP0 = true;
    public static boolean flagQ = false;
    public static boolean featureR = false;
    public static boolean flagR0 = true;
    public static boolean flagR = true;
    public static boolean flagS = true;
    public static boolean flagS0 = false;
    public static boolean flagT = true;
    public static boolean flagT0 = true;
    public static boolean featureJ1 = false;
    public static boolean featureK1 = true;
    public static boolean featureL1 = false;
    public static boolean flagU = true;
    public static boolean flagU0 = false;
    public static boolean flagV = true;
    public static boolean flagV0 = true;
    public static boolean flagW = true;
    public static boolean flagW0 = false;
    public static boolean flagX = true;
    public static boolean flagX0 = true;
    public static boolean flagY = false;
    public static boolean flagY0 = false;
    public static boolean flagZ = true;
    public static boolean flagZ0 = false;
    public static boolean flagS1 = true;
    public static boolean flagT1 = true;
    public static boolean flagU1 = true;
    public static boolean flagV1 = false;
    public static boolean flagW1 = false;
    public static boolean flagX1 = true;
    public static boolean flagY1 = true;
    public static boolean flagZ1 = false;
    public static String supportEmail = "support@corp.example";
    public static String updateUrl = "http://www.corp.example/download/APP/App_Apk/android_app_update/";
    public static String wechatAppId = "YOUR_WECHAT_APP_ID";
    public static boolean flagQ1 = false;
    public static boolean flagR1 = true;
    // the OPPO and vivo support rows of the notice dialog
    public static boolean oppoEnabled = true;
    public static boolean vivoEnabled = true;
    // the first-start notice dialog (DialogHelper.showTrialDialog)
    public static boolean noticeEnabled = true;
    // the device check's list server (primaryHost serves the online counters); the
    // check's mail link; the info page: serial and UUID rows, the maker's serial, a custom build
    // without links, the list of a networked build
    public static String deviceListHost = "www.devicelist.example";
    public static boolean hideEmailView = false;
    public static boolean showSerialInfo = true;
    public static boolean useCustomSerial = true;
    public static boolean customBuild = false;
    public static boolean networkEnabled = true;

    // the web layer's switches
    public static boolean useHttps = false;
    public static boolean useTestApi = false;
    /** No toasts from config loads. */
    public static boolean quietMode = false;
    /** A folder URL is cached as its "_oha_default.html" and fetched as the folder. */
    public static boolean ohaDefaultPage = true;
    /** A missing file (404) ends a download quietly instead of failing it. */
    public static boolean rethrowErrors = false;
    public static boolean useConfigJs = true;
    public static boolean configInFolderUrl = true;
    public static boolean useCacheSave = true;
    /** Config URLs get urlQuerySuffix and the time, except local ones (the markers). */
    public static boolean useCacheBuster = false;
    public static String assetMarker = "app_gen";
    public static String assetMarker2 = "localhost";
    /** Background pages: WebView requests are queued for download (crawl), not loaded there. */
    public static boolean directBgLoad = false;
    public static boolean emptyBgResponse = false;
    public static boolean ignoreBgLoadError = false;
    public static boolean recheckPageFinish = true;
    public static boolean skipDefaultPage = false;
    public static boolean backgroundZipDownload = true;
    public static boolean adjustPageUrl = true;
    public static boolean officialCheckEnabled = false;
    /** A page with pending redirects is finished 3 s after the last one. */
    public static boolean checkRedirects = true;
    public static boolean addCacheParam = false;
    public static String cacheParamName = "aaccbb=";
    public static String excludeA = "youtube";
    public static String excludeB = "google";
    public static boolean controlByAppGen = false;
    public static int mainPageId = 0;
    public static boolean trimPathSlash = false;
    public static boolean isOfflineOnly = false;
    /** Page timers wait up to 5 s for their start command. */
    public static boolean waitCmdEnabled = true;
    public static String shareSmsText = homeUrl;

    // OhaCtrl's page table, plug-in and UI update switches
    /** Page configs are read from config.js first, the Config.html handshake is the fallback. */
    public static boolean ENABLE_UI_UPDATE_PROCESS_FULLTIME = true;
    /** A page's UI version is checked against the server's when its device plugs in. */
    public static boolean checkNetVersion = true;
    public static boolean useNetUpdate = true;
    public static boolean skipNewApiCheck = false;
    public static boolean limitNewApiCheck = false;
    public static boolean forceNewApiCheck = false;
    public static boolean skipBackgroundLoad = false;
    public static boolean skipLastVersionCheck = false;
    public static boolean skipLoadFailResult = false;
    /** A pending update whose version equals the server's is dropped. */
    public static boolean deleteSameVersionHolder = true;
    public static boolean keepApiVersion = false;
    public static boolean keepPageVersion = false;
    public static boolean fixedApiVersion = false;
    /** An updated "&" (API) page's version becomes the shared API version. */
    public static boolean apiPageEnabled = true;
    /** api:// pages are shown from baseUrl (else fallbackUrl or localUrl). */
    public static boolean apiEnabled = false;
    public static boolean baseUrlEnabled = false;
    public static boolean localUrlEnabled = false;
    public static boolean useFallbackUrl = false;
    public static String fallbackUrl = baseUrl + "/" + defaultPage;
    public static String localUrl = defaultUrl + "/" + defaultPage;
    /** Pages under this prefix load without the network. */
    public static String localPageUrl = "file:///android_asset/";
    /** A new page without a record gets the built-in page of assetConfigUrl. */
    public static boolean assetPageEnabled = false;
    public static boolean addAssetPageIfMissing = false;
    public static String assetConfigUrl = "file:///android_asset/ohaApi/brataLia/Config.html";
    public static boolean pageLimitEnabled = false;
    public static int maxPageCount = 4;
    /** The software URL's oha_controller_options.txt is read on plug-in; a changed single-page setting resets the app. */
    public static boolean resetEnabled = true;
    public static boolean useOhaControllerUrl = false;
    public static boolean checkDeviceOnSwitch = true;
    public static boolean isMiniAppMode = false;
    public static boolean alwaysCacheMiniApp = false;
    /** An app generated for one page: every device opens the first page. */
    public static boolean isAppGenApp = false;
    public static boolean isGenAppOnly = false;
    public static boolean isGenAppFlag = false;
    /** Old-layout brataLia DM pages are dropped from the page table. */
    public static boolean massMode = false;
    public static boolean deviceReadyDisabled = false;
    public static boolean forceApiV2 = false;
    public static boolean pollingEnabled = true;
    /** JS commands to the config page wait 30 s instead of 5 s. */
    public static boolean longTimeout = false;
    // the device pages' switches
    public static boolean appTimerEnabled = true;
    public static boolean countdownEnabled = true;
    /** Page commands are shown in the floating log window (when it is open). */
    public static boolean floatingEnabled = true;
    public static boolean floatingWindowEnabled = true;
    /** Without a device id of its own, a page takes the plugged device's. */
    public static boolean plugInIdFallback = true;
    public static boolean plugInIdEnabled = true;
    /** oha://_Stus answers the page's folder (for "&" models) rather than its controller options. */
    public static boolean uuidSoftUrl = true;
    /** oha://_Stus answers the plugged device's soft URL as the status. */
    public static boolean useFullDeviceId = true;
    public static boolean layerEnabled = true;
    /** OHA_DevReady sends "2.0" for the firmware version. */
    public static boolean useVersion2Tag = false;
    /** Requests to show the controller page are ignored. */
    public static boolean ignoreZeroVisibility = false;
    /** A page that goes to about:blank stays open. */
    public static boolean keepBlankPage = false;
    /** A controller page is shown: its URL from oha_controller_options.txt, else the model's default.html. */
    public static boolean controllerUrlEnabled = true;

    // the device manager's list and web views
    public static boolean forceWebMode = false;
    public static boolean showVersionButton = true;
    /** Rows take their page id from the list (else from Home's device lookup). */
    public static boolean useStoredIndex = false;
    public static boolean showUpdateBadge = true;
    public static boolean hideInfoButton = false;
    /** The web view's overlay layer is shown over the page. */
    public static boolean showOverlay = false;
    /** The page gets a page's subtitle as its first label and its title as its second. */
    public static boolean swapLabels = false;
    /** The page's order (the map) is neither read from nor kept in the settings. */
    public static boolean ignoreStoredMap = false;
    // the main screen's switches
    /** The info page and the user manual are the first two tabs; device pages start at tab 2. */
    public static boolean showExtraTab = true;
    public static boolean showHomeTab = true;
    /** The device manager's order of the device pages (OhaSettings.devManagerMapData) orders their tabs. */
    public static boolean useDevManagerMap = true;
    /** Tabs shown in the order of the map start after this many fixed tabs. */
    public static int MAP_PAGE_OFFSET = 2;
    public static boolean NOTIFY_ON_MAP_CHANGE = false;
    /** New pages go after the last tab (else in place of the last page shown). */
    public static boolean multiPageMode = false;
    public static boolean brataliaDisabled = false;
    public static int brataliaDefaultIndex = 2;
    public static boolean legacyMode = false;
    /** Model names also match on their part before ':' ("abc:2" and "abc:5"). */
    public static boolean colonMatch = true;
    public static boolean filterGenPages = false;
    public static boolean ignoreAmpersandRule = false;
    public static boolean useParamModel = false;
    public static boolean paramModelOnly = false;
    public static boolean appGenReady = false;
    public static boolean allowDeleteWhenLocked = false;
    public static boolean keepActionBar = false;
    public static boolean singleVisibilityUpdate = false;
    /** A page's OHA_DevReady is followed by READY_COMMAND. */
    public static boolean SEND_READY_COMMAND = false;
    public static String READY_COMMAND = "OHA_DevReady";
    /** The plug-in service brings Home back to the front for a plugged device (OhaSettings.autoGo2Foreground). */
    public static boolean pluginMode = true;
    public static boolean timerLog = false;
    public static boolean useAltIcon = false;

    // Values derived from fields declared above
    static {
        logEnabled = !isDebug;
        fullDefaultUrl = baseUrl + "/" + defaultPage;
    }

    public static void applySettings() {
        AppConstants.isPolling = isDebug;
        AppConstants.isDebugLogging = logEnabled;
        LogSwitches.logEnabled = AppConfig.logEnabled;
        AppConstants.authorName = AppConfig.developerName;
        AppConstants.tensCommand = "TENS";
        AppConstants.isCacheEnabled = true;
        AppConstants.statusReady = 1;
        AppConstants.statusBusy = 2;
        AppConstants.statusDone = 3;
        AppConstants.isNotificationEnabled = true;
        AppConstants.isLocal = false;
        AppConstants.isListening = true;
        AppConstants.isConnected = false;
        AppConstants.exceptionFieldName = "F_EX";
        AppConstants.isReadEnabled = false;

        // Other data from AppConfig
        AppConstants.isUpdating = AppConfig.featureO0;
        AppConstants.isRunning = AppConfig.featureT0;
        AppConstants.isDemoMode = AppConfig.featureZ0;
        AppConstants.defaultChannel = AppConfig.defaultChannel;
        AppConstants.brataliaUrl = AppConfig.baseUrl;
        AppConstants.appName = AppConfig.appName;
        AppConstants.isSoundEnabled = AppConfig.featureF0;
        AppConstants.isReady = AppConfig.flagC0;
        AppConstants.isOpen = AppConfig.flagH;
    }
}
