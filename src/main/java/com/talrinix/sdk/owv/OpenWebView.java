/*
 * Keeps one process-wide WebView paired with a JS bridge, built on the UI thread by init and
 * shared through a lazily created singleton. Content loads either from a URL string or from a
 * stored Pos whose mime type picks the load method. Each load reports "sdk_wv_load" to the server
 * and then "wv.webviewLoaded" through the bridge with the view's current URL. Messages from JS are
 * handled here for "reload" and "clearWv" and passed to the developer listener otherwise, while
 * touches on the view become click tracks tagged with the stored Pos. init's posted task must have
 * run before reload, clearCache or the bridge-dependent paths do anything.
 */
package com.talrinix.sdk.owv;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;
import com.talrinix.sdk.web.WvManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OpenWebView(OWV) manages the WebView through the agent that interacts with JS or Native to provide all kinds of functions.
 */
public class OpenWebView {

    /**
     * These references are replaced whole rather than set, so every null check covers both the
     * reference and its content; the view and bridge are assigned only inside init's UI-thread
     * task.
     */
    private AtomicReference<BTWebView> mWebView;
    private AtomicReference<EcWebView.DispatchJsMessageListener> mListener;
    /**
     * Position stored by reload(Pos) and read by loadRes and the touch listener; release resets it
     * to null.
     */
    private AtomicReference<Pos> mPos = new AtomicReference<>(null);
    private AtomicReference<BTJsBridge> mJsBridge;

    /**
     * get the single OpenWebView instance.
     * @return instance
     */
    public static OpenWebView getInstance() {
        // INSTANCE is created when OpenWebViewHolder is first touched, which the JVM does once, so
        // no locking is needed here.
        return OpenWebViewHolder.INSTANCE;
    }

    /**
     * The existence check runs inside the posted task, so once a first init has finished, later
     * calls return without building a second WebView.
     */
    public void init(Context context) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null && mWebView.get() != null) {
                    return;
                }
                BTWebView webView = new BTWebView(context.getApplicationContext());
                webView.setListener(new DispatchTouchEventListener());
                webView.setType("ow");
                // The same 0 is passed to the bridge when it injects into this view.
                WvManager.getInstance().addWebView(0, webView);
                BTJsBridge jsBridge = new BTJsBridge();
                jsBridge.injectJavaScriptAndPosition(0, 1, webView);
                jsBridge.setMessageListener(new JsMsgListener());
                // Until this runs, inited() returns false and the other methods skip their WebView
                // work.
                mWebView = new AtomicReference<>(webView);
                mJsBridge = new AtomicReference<>(jsBridge);
            }
        });
    }

    public boolean inited() {
        if (mWebView == null || mWebView.get() == null) {
            return false;
        }
        return true;
    }

    public BTWebView getWebView() {
        if (mWebView == null) {
            return null;
        }
        return mWebView.get();
    }

    /**
     * set js message listener, when js invoke the java function,
     * java will send the message to developer through this listener.
     * @param l
     */
    public void setDispatchMessageListener(EcWebView.DispatchJsMessageListener l) {
        this.mListener = new AtomicReference<EcWebView.DispatchJsMessageListener>(l);
    }

    /**
     * load the url resource.
     * @param url
     */
    public void reload(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Reported on the caller's thread before the posted task checks for a WebView, so the
        // event is sent even when init has not run.
        reportEvent("sdk_wv_load");
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null || mWebView.get() == null) {
                    return;
                }
                DeveloperLog.LogD("OpenWebView", String.format("reload start, url: %s ", url));
                mWebView.get().loadUrl(url);
                // Clearing the back/forward list after loading keeps earlier loads out of the
                // view's history.
                mWebView.get().clearHistory();
                reportOpenWvEvent("wv.webviewLoaded");
                DeveloperLog.LogD("OpenWebView", String.format("reload end, url: %s ", url));
            }
        });
    }

    /**
     * Only detaches the view and drops listener and position; the WebView and bridge stay, so
     * inited() remains true and a later reload reuses them.
     */
    public void release() {
        if (mListener != null && mListener.get() != null) {
            // JsMsgListener checks for a null mListener, so messages other than reload and clearWv
            // are then dropped.
            this.mListener = null;
        }
        mPos.set(null);
        if (mWebView != null && mWebView.get() != null) {
            BTWebView webView = mWebView.get();
            if (webView.getParent() != null) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
        }
    }

    public boolean isHideCloseCalled(int pid) {
        // Answers from the bridge's own state; returns false while no bridge exists.
        if (mJsBridge != null && mJsBridge.get() != null) {
            return mJsBridge.get().isHideCloseCalled();
        }
        return false;
    }

    /**
    * report the event to the server.
    * @param event
    */
    public void reportEvent(String event) {
        reportEvent(event, 0);
    }

    /**
     * report the event to the server,
     * for the close event the duration time will be attached as data.dur.
     * @param event
     * @param dur
     */
    public void reportEvent(String event, long dur) {
        DeveloperLog.LogD("OpenWebView", String.format("reportEvent, event: %s", event));
        // For a close, the bridge event goes out first, then the server record carries the
        // duration: reportEvent("sdk_wv_close", 1500) sends
        // {"event":"sdk_wv_close","tid":"sdk","data":{"dur":1500}}, while other events carry only
        // event and tid.
        if ("sdk_wv_close".equals(event)) {
            reportOpenWvEvent("wv.webviewClose");
        }
        JSONObject jObj = null;
        if ("sdk_wv_close".equals(event)) {
            jObj = buildCloseEvent(event, dur);
        } else {
            jObj = buildEvent(event);
        }
        // A null object means building failed and the exception was already reported.
        if (jObj != null) {
            LrHelper.report(null, jObj);
        }
    }

    /**
     * clear WebView cache.
     */
    public void clearCache() {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null || mWebView.get() == null) {
                    return;
                }
                DeveloperLog.LogD("OpenWebView", "clear cache start");
                mWebView.get().clearCache(false);
                DeveloperLog.LogD("OpenWebView", "clear cache end");
            }
        });
    }

    /**
     * Unlike reload(String), this returns without reporting when no WebView exists, and stores pos
     * before posting so loadRes reads this position or any newer one set before the task runs.
     */
    public void reload(final Pos pos) {
        if (pos == null) {
            return;
        }
        if (this.mWebView == null || mWebView.get() == null) return;
        reportEvent("sdk_wv_load");
        mPos.set(pos);
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRes();
                mWebView.get().clearHistory();
                reportOpenWvEvent("wv.webviewLoaded");
            }
        });
    }

    private JSONObject buildEvent(String event) {
        JSONObject eventJobj = new JSONObject();
        try {
            eventJobj.put("event", event);
            eventJobj.put("tid", "sdk");
        } catch (JSONException e) {
            // The failure is reported with its code location, and null makes reportEvent skip the
            // send.
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            eventJobj = null;
        }
        return eventJobj;
    }

    private JSONObject buildCloseEvent(String event, long dur) {
        JSONObject eventJobj = new JSONObject();
        try {
            eventJobj.put("event", event);
            eventJobj.put("tid", "sdk");
            JSONObject dataJobj = new JSONObject();
            dataJobj.put("dur", dur);
            eventJobj.put("data",dataJobj);
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            eventJobj = null;
        }
        return eventJobj;
    }

    /**
     * Needs both view and bridge; otherwise the event is only logged and dropped.
     */
    private void reportOpenWvEvent(String event) {
        if (mWebView == null || mWebView.get() == null) {
            DeveloperLog.LogD("OpenWebView",
                    String.format("reportOpenWvEvent %s failed, webview is null", event));
            return;
        }
        if (mJsBridge == null || mJsBridge.get() == null) {
            DeveloperLog.LogD("OpenWebView",
                    String.format("reportOpenWvEvent %s failed, JsBridge is null", event));
            return;
        }
        String url = mWebView.get().getUrl();
        mJsBridge.get().reportOpenWvEvent(event, url);
    }

    /**
     * Matching is case-insensitive: "text/html" loads the Pos file content as HTML with the Pos
     * URL as base, "application/zip" loads the file field as a URL, and any other type loads
     * nothing.
     */
    private void loadRes() {
        Pos pos = mPos.get();
        if (pos == null) return;
        if ("text/html".equalsIgnoreCase(pos.getMimeType())) {
            mWebView.get().loadDataWithBaseURL(pos.getUrl(), pos.getFile(), "text/html", "utf-8", null);
        }
        else if ("application/zip".equalsIgnoreCase(pos.getMimeType())) {
            mWebView.get().loadUrl(pos.getFile());
        }
    }

    /**
     * Registered on the view in init; each dispatched touch sends a click track with the current
     * Pos and the request code.
     */
    private class DispatchTouchEventListener implements BTWebView.BTWebViewListener {

        @Override
        public void onDispatchTouchEvent(int reqCode) {
            Pos pos = mPos.get();
            mJsBridge.get().sendClickTrack(pos, "sdk_pos_click", reqCode);
        }
    }

    /**
     * Static, so it reaches shared state only through getInstance.
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener {

        @Override
        public void onReceiveMessage(String name, JSONObject parameters) {
            try {
                if ("reload".equals(name)) {
                    // getString throws when "url" is missing; the catch below reports it and the
                    // message is ignored.
                    String url = parameters.getString("url");
                    if (!TextUtils.isEmpty(url)) {
                        OpenWebView.getInstance().reload(url);
                    }
                } else if ("clearWv".equals(name)) {
                    OpenWebView.getInstance().clearCache();
                } else if (OpenWebView.getInstance().mListener != null && OpenWebView.getInstance().mListener.get() != null) {
                    OpenWebView.getInstance().mListener.get().onReceiveMessage(name, parameters);
                }
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    private static final class OpenWebViewHolder {
        /**
         * Only instance of OpenWebView, returned by getInstance.
         */
        private static final OpenWebView INSTANCE = new OpenWebView();
    }

}
