/*
 * Configures a WebView passed to the constructor. It enables JavaScript, form saving and zoom
 * controls, and blocks universal access from file URLs. It installs its own WebViewClient, then
 * appends locale, version and platform tags to the user agent. That client logs resource requests
 * when AppConfig.logEnabled is set.
 */
package com.syvimex.webctrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.LanguageSwitcher;

/**
 *
 * Load web page and handle web page's event.
 *
 */
public class WebViewController
{
    /**
     * webAccessInit reads this field, so it must be non-null when the constructor runs.
     */
    public WebView _webView = null;

    private WebStartListener listener_webStart;

    private WebFinishListener listener;

    private UrlLoadingListener listener_UrlLoading;

    Context mContext;


    boolean isWebLoading;


    public WebViewController(WebView webView, Context context)
    {
        this._webView = webView;
        this.mContext = context;
        this.isWebLoading = false;
        // Runs after _webView and mContext are set, because it uses both. webViewClient is a field
        // initializer, so it is already built before the constructor body starts.
        webAccessInit();

    }

    WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload)
        {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url)
        {
            if (com.syvimex.home.AppConfig.logEnabled)
            {
                Log.d("webview",
                        "HomePageWebView.shouldInterceptRequest:url=" + url);
            }
            // Logs, then defers to the default, which returns null so the WebView loads the URL
            // itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request)
        {
            if (com.syvimex.home.AppConfig.logEnabled)
            {
                Log.d("webview",
                        String.format(
                                "HomePageWebView.shouldInterceptRequest:request url=%s",
                                request.getUrl().toString()));
            }
            // Matches the whole URL case-insensitively. Returning null means no interception, so
            // this stylesheet still loads as usual; the branch only adds a log line.
            if (request
                    .getUrl()
                    .toString()
                    .equalsIgnoreCase(
                            "file:///android_asset/html/home_page/jquery.fullPage.css"))
            {
                if (com.syvimex.home.AppConfig.logEnabled)
                {
                    Log.d("webview",
                            String.format(
                                    "HomePageWebView.shouldInterceptRequest:request url=%s return null;",
                                    request.getUrl().toString()));
                }
                return null;
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl)
        {
            // The url loading listener is never set, so this always fails
            throw new NullPointerException();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The start listener is never set, so this always fails
            throw new NullPointerException();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The finish listener is never set, so this always fails
            throw new NullPointerException();
        }
    };

    public interface UrlLoadingListener
    {
    }

    public interface WebFinishListener
    {
    }

    public interface WebStartListener
    {
    }

    public void setonWebStart(WebStartListener webStartListener)
    {
        // The listener is not stored
    }

    public void setonWebFinishClick(WebFinishListener webFinishListener)
    {
        // The listener is not stored
    }

    public void setonWebUrlLoading(UrlLoadingListener urlLoadingListener)
    {
        // The listener is not stored
    }

    @SuppressLint(
    {"SetJavaScriptEnabled", "JavascriptInterface"})
    public void webAccessInit()
    {
        _webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = _webView.getSettings();

        settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(true);
        settings.setBuiltInZoomControls(true);

        // From here on, the client defined above receives this view's page and resource events.
        _webView.setWebViewClient(webViewClient);

        // Pages from file URLs may not reach other origins.
        _webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        String country = LanguageSwitcher.getCountryCode(mContext);

        // If getLocaleTag returned en-US, the country code were US and the version code were 42,
        // the full suffix would be ";oLangN:en-US;oLang:US;oVer:01;oPlateform:Android;appVer:42".
        // The format %02d turns 1 into "01".
        String append = ";oLangN:"
                + LanguageSwitcher.getLocaleTag(mContext) + ";oLang:" + country
                + ";oVer:" + String.format("%02d", 1)
                + ";oPlateform:Android";

        PackageInfo pInfo;
        // A value of -1 marks a failed package lookup, and the appVer tag is then left off.
        int appversion = -1;
        try
        {
            // Looks up this app's own package; flag 0 asks for no extra data beyond fields such as
            // versionCode.
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    0);
            appversion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (appversion != -1)
        {
            append = append + ";appVer:" + appversion;
        }

        /**
         * add string to UA
         */
        String userAgent = settings.getUserAgentString();

        // Appends to the current user agent, so calling webAccessInit a second time adds the tags
        // again.
        settings.setUserAgentString(userAgent + append);
        if (com.syvimex.home.AppConfig.logEnabled)
        {
            Log.d("mass web", "ohaUserAgent: " + append);
        }
    }


}
