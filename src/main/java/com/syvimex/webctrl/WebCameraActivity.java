/*
 * Shows one fixed HTTPS page in a full-screen WebView and decides what that page may do. onCreate
 * builds a fresh WebView and enables JavaScript, DOM storage and geolocation on it. Permission
 * requests and location prompts are granted only to the loaded page's own host. Through
 * BasePageClient, http and https links load in the same view. A file chooser result for request
 * code 1 is handed to the pending filePathCallback.
 */
package com.syvimex.webctrl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebCameraActivity extends Activity  {
    private ValueCallback filePathCallback;

    WebView webView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 1){

            if(filePathCallback == null){
                return;
            }
            // A cancelled result or a missing intent yields null, which is still delivered so the
            // chooser gets an answer. The callback is then cleared so it is answered only once.
            Uri result = data == null || resultCode != Activity.RESULT_OK? null : data.getData();
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }


    @Override
    public void onBackPressed()
    {
        // After onCreate replaces the layout with the bare WebView, this lookup can find no
        // drawer; the default back handling then runs.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer == null)
        {
            super.onBackPressed();
            return;
        }
        boolean result = drawer.isDrawerOpen(GravityCompat.START);
        if (result)
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * Adds no items; returning true only tells the framework the menu may be displayed.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_web_camera);


        // 替换WebView的内容
        webView = (WebView) findViewById(R.id.web_camera_view);

        // The view looked up above is replaced by this new WebView, which setContentView later
        // installs in place of the inflated layout.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded from file URLs may not read other file URLs.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
         //geolocation
        webView.getSettings().setGeolocationEnabled(true);

        webView.loadUrl("https://demo.example/react-qr-reader");
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every requested resource only when the origin's host equals the fixed
                // host exactly. Subdomains and any other host are denied.
                if ("demo.example".equals(request.getOrigin().getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The last argument, false, means the decision is not retained, so each later
                // prompt is decided again.
                callback.invoke(origin, "demo.example".equals(Uri.parse(origin).getHost()), false);
            }
        });

        setContentView(webView);
    }


    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // The page-select item is consumed with no action; other items go to the default handling.
        if (menuitem.getItemId() == R.id.nav_Select_page)
            return true;
        else
            return super.onOptionsItemSelected(menuitem);
    }

    /**
     *
     * Nested Class
     */
    public abstract class BasePageClient extends WebViewClient {
        @Override
       public void onPageFinished(WebView view, String url) {

           super.onPageFinished(view, url);
       }

       @Override
       public void onPageStarted(WebView view, String url, Bitmap bitmap) {

           super.onPageStarted(view, url, bitmap);
       }

        /**
         *　url 遷移
         */
       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // A null URL or a non-web scheme returns false, leaving the load to the WebView as
           // usual. For example, mailto:x gives the scheme mailto. An https URL is loaded here,
           // and returning true marks it as handled.
           String scheme = url == null ? null : Uri.parse(url).getScheme();
           if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
               return false;
           }
           view.loadUrl(url);
           return true;
       }
    }
}
