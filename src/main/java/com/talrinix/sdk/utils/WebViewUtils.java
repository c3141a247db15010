/*
 * Static helpers for WebViews. isSupport probes whether a WebView can be created, release detaches
 * and tears one down, and sendEvent runs a script in a page once it has loaded. The buildScript
 * and event-data helpers assemble the JSON payload that the script posts to the page.
 */
package com.talrinix.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.web.BTWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewUtils {

    private static final String LOG_TAG = WebViewUtils.class.getSimpleName();
    /**
     * %1s inserts the JSON text unchanged. For example, {"type":"x"} becomes
     * window.postMessage({"type":"x"}, '*').
     */
    private static final String JS_TEMPLATE = "window.postMessage(%1s, '*')";

    public static boolean isSupport(Context context) {
        try {
            // A throwaway WebView is built and destroyed at once. Any Throwable raised while doing
            // so is reported and makes the method return false.
            new WebView(context.getApplicationContext()).destroy();
            return true;
        } catch (Throwable throwable) {
            LrHelper.reportSdkException(null, throwable.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return false;
        }
    }

    public static void release(WebView webView) {
        if (webView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        // The view is detached from its parent before it is stopped, cleared and destroyed. After
        // destroy, the WebView must not be used again.
        webView.stopLoading();
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(false);
        webView.setWebViewClient(null);
        webView.freeMemory();
        webView.destroy();
    }

    public static void sendEvent(final WebView webView, final String script) {
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        // For a BTWebView whose page has not loaded, the script is dropped rather than queued. Any
        // other WebView always proceeds.
        if (webView instanceof BTWebView) {
            BTWebView btWebView = (BTWebView) webView;
            if (!btWebView.isLoaded()) {
                return;
            }
        }
        DeveloperLog.LogD(LOG_TAG, "sendEvent " + script);
        // Posting to the view runs the script on the UI thread whatever the caller's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                DeveloperLog.LogD(LOG_TAG, "sendEvent::run " + script);
                // evaluateJavascript exists only from API 19 (KitKat). Older versions fall back to
                // loadUrl.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(script);
                } else {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The value returned by the script is only logged.
                            DeveloperLog.LogD(LOG_TAG, "sendEvent::evaluateJavascript: " + script + " result: " + s);
                        }
                    });
                }
            }
        });
    }

    public static String buildScript(JSONObject object) {
        return String.format(JS_TEMPLATE, object.toString());
    }

    public static JSONObject buildEventData(String type) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("type", type);
        return data;
    }

    /**
     * put replaces any value already stored under the same key. The same object is returned, so
     * calls can be chained.
     */
    public static JSONObject appendEventData(JSONObject data, String key, Object value) throws JSONException {
        data.put(key, value);
        return data;
    }

}
