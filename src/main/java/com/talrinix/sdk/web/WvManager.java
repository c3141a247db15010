package com.talrinix.sdk.web;

import com.talrinix.sdk.utils.WebViewUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's web views: the open web view under 0, the endcards' under their ec ids.
 */
public class WvManager {

    private final Map<Integer, BTWebView> mWebViews = new ConcurrentHashMap<>();

    public static WvManager getInstance() {
        return Holder.INSTANCE;
    }

    public void addWebView(int id, BTWebView webView) {
        mWebViews.put(id, webView);
    }

    /**
     * Sends the script to every web view whose page has loaded.
     */
    public void postMessageToAllWv(String script) {
        for (BTWebView webView : mWebViews.values()) {
            WebViewUtils.sendEvent(webView, script);
        }
    }

    private static final class Holder {
        private static final WvManager INSTANCE = new WvManager();
    }
}
