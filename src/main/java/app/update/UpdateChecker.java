/*
 * Compares the installed app's version code with one read from a remote version file and, on the
 * main thread, offers the user a link to a newer build. Three entry points each start a background
 * thread: an immediate check that reports either outcome, and two delayed checks that read the
 * notice entries and stay quiet unless a newer build exists. All three share the info, handler,
 * isChina, region and appVersionCode fields, so the dialog methods read whatever the most recently
 * started check stored. The delayed checks compare yyyy-MM-dd date strings kept in AppPrefs so
 * that a dismissed or already shown prompt is not repeated the same day.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.config.AppPrefs;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.PopupHelper;

import com.syvimex.OHA.OhaUrlDownloader;
import com.syvimex.OHA.R;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.WebCtrl.VersionFetcher;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateChecker {
    OhaUrlDownloader ohaHelper;
    UpdateInfo info;

    /**
     * Chooses which key set is read from the version file and how the download link is built;
     * whichever check was started last sets it.
     */
    private boolean isChina = false;
    /**
     * Copied into UpdateInfo.section by each check; it stays "China" until a delayed check
     * overwrites it with a _notice value, and checkUpdate never resets it.
     */
    private String region = "China";

    private Context context;
    NetworkManager webCtrl;

    /**
     * Installed versionCode from PackageManager, refreshed at the start of each check; a build is
     * offered only when the server value is strictly greater, e.g. server 12 against installed 11.
     */
    int appVersionCode  = 0;

    /**
     * Must be non-null for any dialog method to proceed; the dialog methods then replace it with
     * the activity's mainHandler before posting.
     */
    public Handler handler = null;
    String baseDir= "";
    String tempDirName = "apk_temp";
    String apkFileName = "OHA.apk";

    /**
     * Date of the latest delayed fetch as yyyy-MM-dd; checkNoticeAfterDelay stores it as the last
     * check date.
     */
    String checkDate;
    boolean checking = false;

    /**
     * The context must be the Home activity, because this constructor and every dialog method cast
     * it to Home.
     */
    public UpdateChecker(Context context){
        this.context = context;
        ohaHelper = new OhaUrlDownloader(this.context);
        baseDir = Environment.getExternalStorageDirectory() + "/OHA";
        webCtrl = ((Home) context).getOhaWebCtrl();
    }

    /**
     * Kept so that checkUpdate refuses to start while an earlier immediate check is still running.
     */
    Thread checkThread = null;
    /**
     * Shared by both delayed checks, so starting one replaces the reference to the other and
     * cancelNoticeCheck can only reach the newest.
     */
    Thread noticeThread = null;
    /**
     * Only the update dialog is stored here, which lets checkUpdate and showUpdateDialog skip
     * while it is on screen.
     */
    AlertDialog dialog = null;

    /**
     * Tells the user that no newer build exists; only checkUpdate calls it, from its worker
     * thread, so the dialog is posted to the main handler.
     */
    void showLatestDialog() {
        if (context == null || handler == null) return;
        Home act = (Home) context;
        // Dialogs need a live activity window, so the post is skipped once Home is destroyed or
        // finishing.
        if (act != null && !act.isDestroyed() && !act.isFinishing()) {
            handler = act.mainHandler;
            handler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context).setCancelable(true)
                            .setTitle(context.getString(R.string.lb_update_notify))
                            .setMessage(context.getString(R.string.lb_update_uptodate))
                            .setNegativeButton(context.getString(R.string.text_cancel),
                                    new DialogInterface.OnClickListener() {
                                        // The button needs no action, because an AlertDialog
                                        // dismisses itself after a button click.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create().show();
                }
            });

        }
    }

    /**
     * Offers the newer build described by info; checkUpdate and both delayed checks reach it only
     * after their version comparison.
     */
    void showUpdateDialog() {
        if (context == null || handler == null) return;
        if(dialog != null && dialog.isShowing())return;

        Home act = (Home) context;
        if (act != null && !act.isDestroyed() && !act.isFinishing()) {
            handler = act.mainHandler;
            handler.post(new Runnable() {
                public void run() {
                    String strMsg = context.getString(R.string.lb_update_confirm);
                    // The recommendation line is added only outside the China branch and only when
                    // a web URL was read; the China branch always stores the literal "null", so it
                    // never gets the line.
                    if (!isChina && !info.webUrl.equals("null")) {
                        strMsg = strMsg + "\n\n" + context.getString(R.string.lb_update_recommend);
                    }

                    dialog = new AlertDialog.Builder(context).setCancelable(true)
                            .setTitle(context.getString(R.string.lb_update_notify))
                            .setMessage(strMsg)
                            .setNegativeButton(context.getString(R.string.lb_update),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Uri uri;

                                            // Link choice: the China branch, or a missing web URL,
                                            // joins basePath and fileName with a slash (basePath
                                            // "p" and fileName "f" give "p/f"); otherwise webUrl
                                            // is opened as given.
                                            if (isChina) {
                                                uri = Uri.parse(info.basePath + "/" + info.fileName);
                                            } else if (info.webUrl.equals("null")) {
                                                uri = Uri.parse(info.basePath + "/" + info.fileName);
                                            } else {
                                                uri = Uri.parse(info.webUrl);
                                            }

                                            AppLog.logInfo("Update_apk update url = " + uri.toString());
                                            // ACTION_VIEW hands the URI to whichever app handles
                                            // it, such as a browser, instead of downloading inside
                                            // this app.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            context.startActivity(intent);
                                        }
                                    }).setPositiveButton(context.getString(R.string.text_ok),
                                    new DialogInterface.OnClickListener() {
                                        // Like the cancel button of the up-to-date dialog, OK only
                                        // dismisses.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Used only by checkUpdateAfterDelay outside the China branch, so info.webUrl holds the link
     * read from the notice entries.
     */
    void showNoticeDialog() {
        if (context == null || handler == null) return;
        Home act = (Home) context;
        if (act != null && !act.isDestroyed() && !act.isFinishing()) {
            handler = act.mainHandler;
            handler.post(new Runnable() {
                public void run() {
                    String strMsg = context.getString(R.string.lb_update_confirm) + "\n\n" + context.getString(R.string.lb_update_recommend);
                    new AlertDialog.Builder(context).setCancelable(true)
                            .setTitle(context.getString(R.string.lb_update_notify))
                            .setMessage(strMsg)
                            .setNeutralButton(context.getString(R.string.Tens_donotUpdateNoticeFourDay), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                                    Date curDate = new Date(System.currentTimeMillis());
                                    String strNowTimeDay = simpleDate.format(curDate.getTime());
                                    AppPrefs.setDonotUpdateDate(strNowTimeDay);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.lb_update),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Opens webUrl directly with no basePath fallback,
                                            // since this dialog is shown only for the non-China
                                            // branch.
                                            Uri uri = Uri.parse(info.webUrl);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            context.startActivity(intent);
                                        }
                                    }).setPositiveButton(context.getString(R.string.lb_update_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Records the offered version code and writes the string
                                    // "null" as the last check date, which never equals a
                                    // formatted date, so the once-a-day rule no longer blocks a
                                    // later delayed check that day.
                                    AppPrefs.setDonotUpdateVersionCode(info.versionCode);
                                    AppPrefs.setLastCheckUpdateDate("null");
                                }
                            })


                            .create().show();
                }
            });
        }
    }

    /**
     * Checks the server for a newer version and reports the result either way.
     */
    public void checkUpdate(final boolean china, Handler handler) throws PackageManager.NameNotFoundException {

        if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk: start:" + AppConfig.updateUrl));
        // An empty update URL disables checking entirely.
        if (AppConfig.updateUrl.length() == 0)
            return;
        // Keeps a second check from starting while an update dialog is already shown.
        if (dialog != null && dialog.isShowing()) {
            if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:tmAlertDialog.isShowing return.."));
            return;
        }
        AppLog.logInfo("doUpdateApkChk cp0");
        if (checkThread != null && checkThread.isAlive()) {
            if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:tOnlineCheck.isAlive return.."));
            return;
        }

        AppLog.logInfo("doUpdateApkChk cp1");
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String strNowTimeDay = simpleDate.format(curDate.getTime());
        // Unlike in the delayed checks, a matching do-not-update date is only logged here, and the
        // explicit check continues.
        if (AppPrefs.donotUpdateDate.equals(strNowTimeDay) && AppConfig.logEnabled) {
            Log.d("update", String.format("Update_apk:Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
        }

        this.isChina = china;
        AppLog.logInfo("doUpdateApkChk cp2");
        // Stored for the result dialogs and the network alert; with a null handler the result
        // dialogs return without showing anything.
        this.handler = handler;
        PackageManager pckMan = context.getPackageManager();
        // Reads this app's own package info; the NameNotFoundException it declares is passed on to
        // the caller.
        PackageInfo packageInfo = pckMan.getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;
        // A fresh UpdateInfo for each check means that a failed fetch leaves versionCode at 0 and
        // the strings null.
        info = new UpdateInfo();
        // Network work runs off the calling thread; the checkThread reference lets the isAlive
        // guard above reject a repeat call.
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.logInfo("doUpdateApkChk cp3");
                if (context == null) {
                    if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:mcontext = null"));
                    return;
                }
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date(System.currentTimeMillis());
                checkDate = formatDate.format(curDate.getTime());

                // Every exit after this point dismisses the progress popup: the fetch failure path
                // does so before its alert, and the second block does so before comparing.
                PopupHelper.showProgress(context);

                VersionFetcher versionFetcher = new VersionFetcher(context, AppConfig.updateUrl, AppConfig.versionFileName);
                // Any fetch failure is caught here, shows the network alert and ends the check.
                try {
                    AppLog.logInfo("Update_apk:start cp1");
                    info.section = region;
                    versionFetcher.load();
                    // The immediate check reads the plain version keys, while the delayed checks
                    // read the _notice keys.
                    if (isChina) {
                        info.versionCode = versionFetcher.getInt("ChinaVersion");
                        // The literal string "null" is the marker that the dialogs test before
                        // falling back to basePath and fileName.
                        info.webUrl = "null";
                        info.basePath = versionFetcher.getString("ChinaPath");
                        info.downloadPath = versionFetcher.getString("ChinaPath");
                        info.fileName = versionFetcher.getString("ChinaFileName");
                    } else {
                        info.versionCode = versionFetcher.getInt("WithoutChinaVersion");
                        info.webUrl = versionFetcher.getString("WithoutChinaPath");
                        info.basePath = versionFetcher.getString("WithoutChinaPath");
                        info.downloadPath = versionFetcher.getString("WithoutChinaPath");
                        info.fileName = versionFetcher.getString("WithoutChinaFileName");
                    }

                    AppLog.logInfo("Update_apk:VersionCode=" + info.versionCode);
                    AppLog.logInfo("Update_apk:strWebViewUrl=" + info.webUrl);

                }catch (Exception e){
                    e.printStackTrace();
                    PopupHelper.dismissProgress();
                    DialogHelper.showDialog(UpdateChecker.this.handler, context,
                            context.getResources().getString(R.string.alert_info),
                            context.getResources().getString(R.string.alert_network),
                            context.getResources().getString(R.string.text_cancel));
                    return;
                }


                try {
                    PopupHelper.dismissProgress();
                    // Equal versions count as up to date: server 11 against installed 11 shows the
                    // up-to-date dialog, while server 12 shows the update dialog.
                    if (info.versionCode <= appVersionCode) {
                        if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:doUpdateApkChk mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"));
                        showLatestDialog();
                        return;
                    }

                    showUpdateDialog();

                    if (AppConfig.logEnabled) Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");

                }catch (Exception e) {
                    // Any failure while showing the result is reported with the same network alert
                    // as a failed fetch.
                    e.printStackTrace();

                    PopupHelper.dismissProgress();
                    DialogHelper.showDialog(UpdateChecker.this.handler, context,
                            context.getResources().getString(R.string.alert_info),
                            context.getResources().getString(R.string.alert_network),
                            context.getResources().getString(R.string.text_cancel));
                }

            }
        });
        checkThread.start();
    }

    /**
     * After a short delay, checks the notice entries on the server and shows the update dialog
     * at most once a day.
     */
    public void checkNoticeAfterDelay(final boolean china, Handler handler) throws PackageManager.NameNotFoundException {
        // Same empty-URL guard as checkUpdate; the two date checks below also run on the calling
        // thread, before any thread is started.
        if (AppConfig.updateUrl.length() == 0)
            return;

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String strNowTimeDay = simpleDate.format(curDate.getTime());
        // The do-not-update date set from the notice dialog suppresses this check for the rest of
        // that day.
        if (AppPrefs.donotUpdateDate.equals(strNowTimeDay)) {
            if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk: doUpdateApkNewChina Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            return;
        }

        // A date equal to today means a prompt was already shown today; the string "null" written
        // by the notice dialog never matches.
        if (AppPrefs.lastCheckUpdateDate.equals(strNowTimeDay)) {
            if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            return;
        }

        this.isChina = china;
        this.handler = handler;
        PackageManager pckMan = context.getPackageManager();
        PackageInfo packageInfo = pckMan.getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;
        info = new UpdateInfo();
        noticeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The five-second wait runs on the worker thread; an interrupt from
                    // cancelNoticeCheck ends the wait early and is logged, and the check then
                    // continues.
                    Thread.sleep(5 * 1000); //5s
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (context == null) {
                    if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:mcontext = null"));
                    return;
                }

                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date(System.currentTimeMillis());
                checkDate = formatDate.format(curDate.getTime());

                try {
                    // The region names the notice section and is written to the shared field, so a
                    // later checkUpdate also copies it into its info.
                    if (isChina)
                        region = "China_notice";
                    else
                        region = "WithoutChina_notice";
                    VersionFetcher versionFetcher = new VersionFetcher(context, AppConfig.updateUrl, AppConfig.versionFileName);
                    // Fetch failures are only logged here; the comparison below then decides, and
                    // a versionCode left at 0 ends the check silently.
                    try {
                        AppLog.logInfo("Update_apk:start cp1");
                        info.section = region;
                        versionFetcher.load();
                        if (isChina) {
                            info.versionCode = versionFetcher.getInt("ChinaVersion_notice");
                            info.webUrl = "null";
                            info.basePath = versionFetcher.getString("ChinaPath_notice");
                            info.downloadPath = versionFetcher.getString("ChinaPath_notice");
                            info.fileName = versionFetcher.getString("ChinaFileName_notice");
                        } else {
                            info.versionCode = versionFetcher.getInt("WithoutChinaVersion_notice");
                            info.webUrl = versionFetcher.getString("WithoutChinaPath_notice");
                            info.basePath = versionFetcher.getString("WithoutChinaPath_notice");
                            info.downloadPath = versionFetcher.getString("WithoutChinaPath_notice");
                            info.fileName = versionFetcher.getString("WithoutChinaFileName_notice");
                        }

                        AppLog.logInfo("Update_apk:mnAppCurVersionCode=" + appVersionCode);
                        AppLog.logInfo("Update_apk:VersionCode=" + info.versionCode);
                        AppLog.logInfo("Update_apk:strWebViewUrl=" + info.webUrl);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unlike checkUpdate, an up-to-date result shows nothing.
                if (info.versionCode <= appVersionCode) {
                    if (AppConfig.logEnabled) Log.d("update",String.format("Update_apk:doUpdateApkNewChina mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"+info.versionCode+","+ appVersionCode));
                    return;
                }

                // The date is recorded before the dialog is posted, so a second delayed check
                // later that day stops at the last-check guard.
                AppPrefs.setLastCheckUpdateDate(checkDate);
                showUpdateDialog();

                if (AppConfig.logEnabled) Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");

            }
        });
        noticeThread.start();
    }

    /**
     * After a longer delay, checks the notice entries on the server and shows the update or
     * notice dialog at most once a day.
     */
    public void checkUpdateAfterDelay(final boolean china, Handler handler) throws PackageManager.NameNotFoundException {

        // Gated like checkNoticeAfterDelay: an empty URL, a do-not-update date of today or a last
        // check date of today each return before any thread starts.
        if (AppConfig.updateUrl.length() == 0)
            return;

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String strNowTimeDay = simpleDate.format(curDate.getTime());
        if (AppPrefs.donotUpdateDate.equals(strNowTimeDay)) {
            if (AppConfig.logEnabled) Log.d("update", String.format("Update_apk:Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            return;
        }

        if (AppPrefs.lastCheckUpdateDate.equals(strNowTimeDay)) {
            if (AppConfig.logEnabled)  Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            return;
        }

        this.isChina = china;
        this.handler = handler;
        PackageManager pckMan = context.getPackageManager();
        PackageInfo packageInfo = pckMan.getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;
        info = new UpdateInfo();
        noticeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits ten seconds, twice as long as checkNoticeAfterDelay, with the same
                    // interrupt handling.
                    Thread.sleep(10 * 1000); //10s
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (AppConfig.logEnabled)  Log.i("update", String.format("Update_apk:doUpdateApk_NEW start "));
                if (context == null) {
                    if (AppConfig.logEnabled)  Log.d("update", String.format("Update_apk:mcontext = null"));
                    return;
                }

                if (isChina)
                    region = "China_notice";
                else
                    region = "WithoutChina_notice";

                VersionFetcher versionFetcher = new VersionFetcher(context, AppConfig.updateUrl, AppConfig.versionFileName);
                // A failed fetch is only logged, which leaves info.versionCode at 0, so the
                // comparison below returns.
                try {
                    AppLog.logInfo("Update_apk:start cp1");
                    info.section = region;
                    versionFetcher.load();
                    if (isChina) {
                        info.versionCode = versionFetcher.getInt("ChinaVersion_notice");
                        info.webUrl = "null";
                        info.basePath = versionFetcher.getString("ChinaPath_notice");
                        info.downloadPath = versionFetcher.getString("ChinaPath_notice");
                        info.fileName = versionFetcher.getString("ChinaFileName_notice");
                    } else {
                        info.versionCode = versionFetcher.getInt("WithoutChinaVersion_notice");
                        info.webUrl = versionFetcher.getString("WithoutChinaPath_notice");
                        info.basePath = versionFetcher.getString("WithoutChinaPath_notice");
                        info.downloadPath = versionFetcher.getString("WithoutChinaPath_notice");
                        info.fileName = versionFetcher.getString("WithoutChinaFileName_notice");
                    }

                    AppLog.logInfo("Update_apk:VersionCode=" + info.versionCode);
                    AppLog.logInfo("Update_apk:strWebViewUrl=" + info.webUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (info.versionCode <= appVersionCode) {
                    return;
                }

                // Today's date is taken again after the fetch instead of from checkDate, which
                // this path does not set.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date(System.currentTimeMillis());
                String strNowTimeDay = simpleDate.format(curDate.getTime());
                AppPrefs.setLastCheckUpdateDate(strNowTimeDay);

                // The China branch has no web URL, so it gets the update dialog that builds the
                // link from basePath; elsewhere the notice dialog adds the do-not-update and
                // skip-version buttons.
                if (isChina)
                    showUpdateDialog();
                else
                    showNoticeDialog();

                if (AppConfig.logEnabled) Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");

            }
        });
        noticeThread.start();
    }

    /**
     * Interrupts the delayed thread only while it is alive and clears the reference, so a second
     * call does nothing.
     */
    public void cancelNoticeCheck() {
        if (noticeThread != null && noticeThread.isAlive()) {
            noticeThread.interrupt();
            noticeThread = null;
        }
    }
}
