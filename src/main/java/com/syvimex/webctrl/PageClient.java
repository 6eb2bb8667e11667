/*
 * WebViewClient for WebCameraActivity that keeps a reference to the activity it was built for.
 */
package com.syvimex.webctrl;

class PageClient extends WebCameraActivity.BasePageClient{
    PageClient(final WebCameraActivity webpage) {
        webpage.super();
        outerActivity = webpage;
    }
    final  WebCameraActivity outerActivity;
}
