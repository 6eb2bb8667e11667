/*
 * Loads an admin-mode config script (adm_<name>.js) from adminUrl and decides whether the current
 * model and URL may use it. The constructor builds configUrl and configJsUrl from the command and
 * calls load(), which checks that the host resolves, creates the shared HttpClient, fetches the
 * file on a worker thread and parses it into configRoot and configText. judgeAdmin then fetches
 * the same file again with that client, reads the wr*, msg and check fields and tests model, URL
 * and expiry, while passJsonToUi hands configText to a WebView script. Network work runs on
 * short-lived threads joined with time limits, and toasts are posted to the main looper unless
 * AppConfig.quietMode is set.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.home.AppConfig;

import app.util.AppLog;
import app.util.WebLoader;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

//管理者モードの設定ファイルから、各種アプリのUIが参照してコントロールを行うClass
//設定ファイル　adm_*.jsから
public class AdminConfigLoader {
    /**
     * Set only by judgeAdmin, to a string resource text, just before it returns false.
     */
    public String errorMessage;
    /**
     * Taken from the config's "msg" key by judgeAdmin; it keeps its old value when a later config
     * lacks that key.
     */
    public String message;
    /**
     * Parsed result of load(); stays null until a fetch and parse succeed, and passJsonToUi
     * refuses to run while it is null.
     */
    private JSONObject configRoot=null;
    /**
     * Raw body fetched by load(); it is "" when the fetch failed or did not finish within
     * connectTimeout.
     */
    public String responseText="";
    public String configText="";
    /**
     * configUrl and configJsUrl hold the same rebuilt URL: load() uses configUrl and judgeAdmin
     * uses configJsUrl. Both stay "" when the command gives a malformed URL, which load() then
     * rejects in its format check.
     */
    public String configUrl="";
    public String configJsUrl = "";
    /**
     * Body fetched by judgeAdmin, cut so it starts at its first "{".
     */
    public String judgeText="";
    /** Where the adm_*.js configs are served (a setting). */
    public static String adminUrl = "https://admin.example/appui/appadmin/";
    private JSONObject configJson=null;
    /**
     * Values are milliseconds (10 s each). connectTimeout also caps how long load() and judgeAdmin
     * wait for their fetch thread.
     */
    public int connectTimeout=10*1000;
    public int socketTimeout=10*1000;
    public int poolTimeout=10*1000;
    /**
     * Created anew by each load() call, which shuts down the previous one; judgeAdmin reuses it,
     * so load() must have reached its client step first.
     */
    HttpClient httpClient;
    private Context context;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys of the expected JSON shape: top-level "wrUrl", "wrModel" and "msg", plus a "check"
     * object holding "validDate", "model" and "url".
     */
    String keyWrUrl="wrUrl";
    String keyWrModel="wrModel";
    String keyMsg="msg";
    String keyCheck="check";
    String keyValidDate="validDate";
    String keyModel ="model";
    String keyUrl="url";
    boolean checkEnabled = false;
    /**
     * Filled by judgeAdmin from the config, and each keeps its old value when the next config
     * lacks that key. checkModel and checkUrl only take effect when wrModel and wrUrl are also
     * present.
     */
    public String wrUrl=null;
    public String wrModel=null;
    public String validDate=null;
    public String checkModel=null;
    public String checkUrl=null;
    /**
     * Runs one GET on a worker thread and keeps the body as text; every failure is logged and,
     * unless quiet, toasted instead of thrown, so the result stays "".
     */
    private static class ConfigFetcher implements Runnable {
        private Context context;
        boolean showToast=true;
        Handler handler = new Handler(Looper.getMainLooper());
        public ConfigFetcher(HttpClient client,HttpGet request, Context context) {
            this.client = client;
            this.context= context;
            this.request= request;
            if(AppConfig.quietMode){
                showToast=false;
            }
        }

        @Override
        public void run() {
            try {
                AppLog.logInfo("OhaConfig.load, sp1= start execute..");
                HttpResponse response= client.execute(request);
                AppLog.logInfo("OhaConfig.load, sp2= end execute..");
                // UTF-8 is used when the response declares no charset of its own.
                jStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                AppLog.logInfo("OhaConfig.load, sp3= end jStr.." + jStr);
            } catch (ConnectionPoolTimeoutException e) {
                e.printStackTrace();
                AppLog.logInfo("OhaConfig.load, ConnectionPoolTimeoutException.." + e.toString());
                // Toasts are posted to the main looper. AppConfig.quietMode is read once, in
                // the constructor.
                if (showToast) {
                        handler.post(new OhaBaseTask(e.toString()) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ConnectionPoolTimeoutException"+key, Toast.LENGTH_SHORT).show();;
                            }
                    });
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                AppLog.logInfo("OhaConfig.load, SocketTimeoutException.." + e.toString());
                if (showToast) {
                        handler.post(new OhaBaseTask(e.toString()) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "SocketTimeoutException:"+key, Toast.LENGTH_SHORT).show();;
                            }
                    });
                }
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                AppLog.logInfo("OhaConfig.load, ConnectTimeoutException.." + e.toString());
                if (showToast) {
                        handler.post(new OhaBaseTask(e.toString()) {
                            @Override
                            public void run() {

                                Toast.makeText(context, "ConnectTimeoutException:"+key, Toast.LENGTH_SHORT).show();;
                            }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logInfo("OhaConfig.load, Exception.." + e.toString());
                if (showToast) {
                        handler.post(new OhaBaseTask(e.toString()) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Exception:"+key, Toast.LENGTH_LONG).show();;
                            }
                    });
                }
            }
        }
        /**
         * Returns "" until run has stored a body, so a caller that stopped waiting early, or whose
         * request failed, sees an empty string.
         */
        public synchronized String getResult() {
            return jStr;
        }
        String jStr = "";
        HttpClient client;
        private HttpGet request;
    }

    /**
     * DNS lookup done on its own thread so isHostReachable can give up after a time limit; the
     * synchronized accessors make the address written by that thread visible to the waiting one.
     */
    private static class HostResolver implements Runnable {
        private String host;
        private InetAddress address;
        public HostResolver(String host) {
            this.host = host;
        }
        public synchronized InetAddress getAddress() {
            return address;
        }
        public synchronized void setAddress(InetAddress address) {
            this.address = address;
        }
        public void run() {
            try {
                setAddress(InetAddress.getByName(this.host));
            } catch (UnknownHostException ex) {
                // On failure the address stays null, which isHostReachable reads as unreachable.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resolves the name only and never contacts the host. It waits at most 1000 ms, so a slower
     * lookup returns false while its thread keeps running; any exception also yields false.
     */
    public static boolean isHostReachable(String host ) {
        boolean result = false;
        try {
            HostResolver hostResolver = new HostResolver(host);
            Thread thread = new Thread(hostResolver);
            thread.start();
            thread.join(1000);
            if ( hostResolver.getAddress() != null ){
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }
    public AdminConfigLoader(Context context, String strCmd){
        this.context = context;
        AppLog.logInfo("OhaSearchBarAdmin conductor, _strCmd ="+strCmd);
        String urlStr= adminUrl + "adm_"+strCmd.replace("@adm:","") + ".js";

        URL url = null;
        try {
            url = new URL(urlStr);
            String uhost = url.getHost();
            String filePath =url.getPath();
            URL urlTarget = new URL(url.getProtocol(), uhost, filePath);
            String sTarget = urlTarget.toString();

            configUrl = sTarget;
            configJsUrl = sTarget;
            AppLog.logInfo("OhaSearchBarAdmin conductor end2, urlStr_Config="+this.configJsUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppLog.logError("OhaSearchBarAdmin conductor Exception, message="+e.getMessage());
        }
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * An empty checkModelName or an exact match passes at once. Otherwise the comma list comes
     * from the checkModel field, which judgeAdmin also passes as checkModelName, and an entry
     * passes if it equals orgModelName or, for a colon-separated orgModelName, if each org part
     * appears among the entry's parts.
     */
    boolean isModelMatch(String orgModelName,String checkModelName) {
        if(checkModelName.length()==0){
            return true;
        }
        if(orgModelName.equals(checkModelName)){
            return true;
        }
        String []tempCheckModels=checkModel.split(",");
        int len=tempCheckModels.length;
        // A list of only commas, such as ",", splits to zero entries because split drops trailing
        // empty strings, and then every model passes.
        if(len==0){
            return true;
        }
        AppLog.logInfo("OhaSearchBarAdmin.CheckModelName start _strOrgModelName = "+orgModelName);
        for (int i=0; i < len; i++) {
            String strCheckModelTemp =tempCheckModels[i];
            AppLog.logInfo("OhaSearchBarAdmin.CheckModelName cp0 strCheckModelTemp = "+strCheckModelTemp);
            if (strCheckModelTemp.equals(orgModelName)) {
                AppLog.logInfo("OhaSearchBarAdmin.CheckModelName OrgModelSub return true cp0 ");
                return true;
            }
            // This counts the org parts found among the check parts, and a match needs that count
            // to equal the number of org parts. For example, org "x:y" with entry "y:x" counts 2,
            // which equals 2, so it matches. Entry "x:x" counts 1 and does not match.
            String[] OrgModelSub= orgModelName.split(":");
            AppLog.logInfo("OhaSearchBarAdmin.CheckModelName OrgModelSub size = "+OrgModelSub.length);
            // A one-part org name has no parts to compare, so only an exact entry can match it.
            if(OrgModelSub.length==1){
                continue;
            }
            String[] CheckModelSub= strCheckModelTemp.split(":");

            int nFindCount=0;
            // Extra parts in the entry do not matter: org "x:y" matches entry "x:y:z". Repeated
            // org parts are each counted, so org "x:x" matches entry "x".
            for(int l=0; l < OrgModelSub.length; l++){
                AppLog.logInfo("OhaSearchBarAdmin.CheckModelName OrgModelSub["+l+"]= "+OrgModelSub[l]);
                AppLog.logInfo("OhaSearchBarAdmin.CheckModelName size = "+OrgModelSub.length);

                for(int k=0; k < CheckModelSub.length;k++){
                    AppLog.logInfo("OhaSearchBarAdmin.CheckModelName CheckModelSub["+k+"]= "+CheckModelSub[k]);
                    if(OrgModelSub[l].equals(CheckModelSub[k])){
                        nFindCount+=1;
                        break;
                    }
                }
                AppLog.logInfo("OhaSearchBarAdmin.CheckModelName CheckModelSub.length ="+OrgModelSub.length+";nFindCount="+nFindCount);
                if( nFindCount== OrgModelSub.length){
                    AppLog.logInfo("OhaSearchBarAdmin.CheckModelName OrgModelSub return true  ");
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Passes on an exact match; otherwise both sides are compared after WebLoader.toDirectoryUrl,
     * so two URLs with the same directory form also match.
     */
    boolean isUrlMatch(String orgUrl,String checkUrl){
        AppLog.logInfo("OhaSearchBarAdmin.CheckUrl start _strOrgUrl = "+orgUrl);
        if(orgUrl.equals("api://bg/DM.html")) orgUrl="";
        AppLog.logInfo("OhaSearchBarAdmin.CheckUrl start _strCheckUrl = "+checkUrl);
        if(orgUrl.equals(checkUrl)) return true;
        String orgUrlTemp = WebLoader.toDirectoryUrl(orgUrl);
        String checkUrlTemp = WebLoader.toDirectoryUrl(checkUrl);

        AppLog.logInfo("OhaSearchBarAdmin.CheckUrl cp1 _strOrgUrlTemp = "+orgUrlTemp);
        AppLog.logInfo("OhaSearchBarAdmin.CheckUrl cp1 _strCheckUrlTemp = "+checkUrlTemp);
        if(orgUrlTemp.equals(checkUrlTemp)){
            return true;
        }
        return false;
    }
    /**
     * Returns false with errorMessage set for an empty fetch or a model or URL mismatch, and
     * throws for a transport error, malformed JSON, an unparsable validDate or an expired
     * validDate. Checks run in the order model, URL, date, and the first failing one decides.
     * Needs the httpClient made by load().
     */
    public boolean judgeAdmin(String orgModelName,String orgUrl ){
        try{
            try {
                HttpGet request = new HttpGet(configJsUrl);
                AppLog.logInfo("OhaSearchBarAdmin.JudgeAdminBurn, jStr start;_strOrgModleName=" + orgModelName+";_strOrgUrl="+orgUrl);
                ConfigFetcher fetcher = new ConfigFetcher(httpClient, request, context);
                Thread fireThread = new Thread(fetcher);
                fireThread.start();
                // If the fetch is still running after connectTimeout, the result read next is ""
                // and the method returns false with the read-error message.
                fireThread.join(connectTimeout);
                judgeText = fetcher.getResult();
                if (judgeText.length() == 0) {
                    errorMessage = context.getString(R.string.Config_FileReadError);
                    return false;
                }
                AppLog.logInfo("OhaSearchBarAdmin.JudgeAdminBurn, jStr_Config.." + judgeText);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("OhaSearchBarAdmin.JudgeAdminBurn, Exception.." + e.toString());
                throw e;
            }
            try {
                // Skips any script text before the first "{", so a file like "cfg = {...}" parses;
                // load() does no such trimming on its own copy.
                int nFind = judgeText.indexOf("{");
                if(nFind >= 0) {
                    judgeText = judgeText.substring(judgeText.indexOf("{"), judgeText.length());
                }
                AppLog.logInfo("OhaSearchBarAdmin.JudgeAdminBurn, jStr_Config :"+judgeText  );

                configJson = new JSONObject(judgeText);
                if (configJson.has(keyWrUrl)) {
                    wrUrl = configJson.getString(keyWrUrl);
                }
                if (configJson.has(keyWrModel)) {
                    wrModel= configJson.getString(keyWrModel);
                }
                if (configJson.has(keyMsg)) {
                    message= configJson.getString(keyMsg);
                }
                if (configJson.has(keyCheck)) {
                    JSONObject check= configJson.getJSONObject(keyCheck);
                    if (check.has(keyValidDate)) {
                        validDate = check.getString(keyValidDate);
                    }
                    if (check.has(keyModel)) {
                        checkModel= check.getString(keyModel);
                    }
                    if (check.has(keyUrl)) {
                        checkUrl= check.getString(keyUrl);
                    }
                }
                // The model check needs both check.model and wrModel; with either one absent it is
                // skipped, and the URL check below follows the same rule.
                if(checkModel!= null  && wrModel != null){
                    if(!isModelMatch(orgModelName,checkModel)){
                        errorMessage = context.getString(R.string.Config_ModelMisMatch);
                        return false;
                    }
                }
                if(checkUrl!= null  && wrUrl != null) {
                    if (!isUrlMatch(orgUrl, checkUrl)) {
                        errorMessage = context.getString(R.string.Config_UrlMisMatch);
                        return false;
                    }
                }
            }catch (Exception e) {
                if(AppConfig.logEnabled){
                    Log.e(AppConfig.logTag,"OhaSearchBarAdmin.JudgeAdminBurn:Exception="+e.toString());
                }
                e.printStackTrace();
                // Any JSON or key error from this block is rethrown as a plain Exception carrying
                // the original text.
                throw new Exception("Jason format Execption:"+e.toString());
            }
            // validDate is a yyyyMMdd day compared as an eight-digit number, so later days give
            // larger values; a today equal to validDate still passes, and only a later day throws.
            // A non-numeric value makes parseInt throw NumberFormatException.
            if(this.validDate !=null  && this.validDate.length() > 0 ) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                int nNowTime =Integer.parseInt(sdf.format(new Date()));
                int nvalidDate  =Integer.parseInt(this.validDate);
                if(nNowTime > nvalidDate) {
                    if(AppConfig.logEnabled){
                        Log.e(AppConfig.logTag,"OhaSearchBarAdmin.JudgeAdminBurn:nNowTime="+nNowTime+";nvalidDate="+nvalidDate);
                    }
                    throw new Exception(context.getString(R.string.Config_ValidDateOver));
                }
            }
        } catch (Throwable t) {
            // sneakyThrow throws t itself; the throw keyword here only lets the compiler accept
            // the method without a throws clause.
            throw sneakyThrow(t);
        }

        return true;
    }
    /**
     * Steps run in a fixed order: URL format check, DNS check, new client, fetch, parse. The first
     * failure throws and stops the rest, so configRoot keeps its earlier value when the fetch or
     * parse fails.
     */
    public void load(){
        try {
            AppLog.logInfo("OhaSearchBarAdmin.load, urlStr="+configUrl);
            boolean b_toastDisabled= AppConfig.quietMode;
            // Accepts a URL containing any of these substrings anywhere in it, not only as a
            // prefix.
            if(configUrl.indexOf("http") != -1 ||   configUrl.indexOf("file:///android_asset") != -1||  configUrl.indexOf("app_gen") != -1){

            }else{
                AppLog.logError("OhaSearchBarAdmin.load, url format fail urlStr="+configUrl);
                throw new Exception("OhaSearchBarAdmin.load, url format fail urlStr="+configUrl);
            }

            URL url = new URL(configUrl);
            try {
                String host=url.getHost();
                // The 1-second DNS check makes a missing network fail before the 10-second HTTP
                // timeouts are reached.
                if(!isHostReachable(host) ){
                    if(!b_toastDisabled) {
                        handler.post(new OhaBaseTask(host) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "cannot get dns host" + key, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    throw new Exception("get net host fail");
                }else{
                    if(!b_toastDisabled) {
                        handler.post(new OhaBaseTask(host) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "get dns host ok" + key, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            HttpGet request = new HttpGet(configUrl);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams,socketTimeout);
            ConnManagerParams.setTimeout(httpParams, poolTimeout);
            // The previous client's connections are shut down before it is replaced, so repeated
            // load() calls do not leave its pool open.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            httpClient= new DefaultHttpClient(httpParams);

            try {
                AppLog.logInfo("OhaSearchBarAdmin.load, jStr start;mtimeoutConnection=" + connectTimeout);
                ConfigFetcher fetcher = new ConfigFetcher(httpClient, request, context);
                Thread fireThread = new Thread(fetcher);
                fireThread.start();
                fireThread.join(connectTimeout);
                // Failures inside the fetcher are not thrown here; they arrive as "", which the
                // JSON parse below then rejects.
                responseText = fetcher.getResult();
                AppLog.logInfo("OhaSearchBarAdmin.load, jStr:" + responseText  );
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("OhaSearchBarAdmin.load, Exception.." + e.toString());
                if(!b_toastDisabled) {
                    handler.post(new OhaBaseTask(e.toString()) {
                        @Override
                        public void run() {
                            Toast.makeText(context, "OhaSearchBarAdmin.load,Exception" + key, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                throw e;
            }

            //convert json text to json root
            try{
                // configText is serialised again from the parsed object, so it is compact JSON
                // that passJsonToUi can embed as a script literal.
                configRoot = new JSONObject(responseText);
                configText =configRoot.toString();
            }catch (Exception e) {
                if(AppConfig.logEnabled){
                    Log.e(AppConfig.logTag,"OHACTRL:Exception="+e.toString());
                }
                e.printStackTrace();
                throw e;
            }
            if(AppConfig.logEnabled){
                Log.i(AppConfig.logTag,"OHACTRL:"+configText);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Calls the page's OHA_CONFIG function with configText as an object literal, as in javascript:
     * OHA_CONFIG({"wrUrl":"..."}); load() must have succeeded first.
     */
    @JavascriptInterface
    public void passJsonToUi(WebView mainWebView) throws Exception {
        if(configRoot==null){
            throw new Exception("Error!!Config file is not loaded yet, run load first");
        }
        mainWebView.loadUrl("javascript: OHA_CONFIG(" + configText + ");");
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
