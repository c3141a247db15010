/*
 * Flags a BTWebView as loaded each time a page finishes, after a reload as well. Any other WebView
 * gets only the default handling.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BTBaseWebViewClient extends WebViewClient {

    public BTBaseWebViewClient(Context context) {
        super();
    }

    /**
     * A finished page can receive the SDK's messages.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof BTWebView) {
            ((BTWebView) view).setLoaded(true);
        }
    }
}
