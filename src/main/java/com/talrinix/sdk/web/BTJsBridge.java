/*
 * The position id, endcard id, hide flag and listener are volatile because @JavascriptInterface
 * methods run on a WebView background thread, apart from the setters. postMessage parses the
 * page's parameters, records a "hideClose" message and forwards every message to the current
 * listener. Parameters that cannot be parsed are reported as an SDK exception instead of being
 * forwarded. The track methods share one report shape and add the stored pid and ecid.
 * reportOpenWvEvent broadcasts a script to the web views and sends no report.
 */
package com.talrinix.sdk.web;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's JavaScript interface "btBridge": the page sends its messages through postMessage, and
 * the SDK reports the page's events for the bridge's position and endcard.
 */
public class BTJsBridge {

    private volatile int mPid;
    private volatile int mEcId;
    private volatile boolean mHideCloseCalled;
    private volatile MessageListener mListener;

    public interface MessageListener {
        void onReceiveMessage(String name, JSONObject parameters);
    }

    /**
     * The page sees "btBridge" only after the web view loads its next page, as
     * addJavascriptInterface requires.
     */
    public void injectJavaScriptAndPosition(int pid, int position, BTWebView webView) {
        mPid = pid;
        webView.addJavascriptInterface(this, "btBridge");
    }

    /**
     * A message of the page: its name and its parameters as a JSON object.
     */
    @JavascriptInterface
    public void postMessage(String name, String parameters) {
        try {
            // A null or empty string becomes an empty object, so a page can post a name alone.
            JSONObject json = TextUtils.isEmpty(parameters) ? new JSONObject() : new JSONObject(parameters);
            if ("hideClose".equals(name)) {
                // Once set, the flag stays true; nothing in this class resets it.
                mHideCloseCalled = true;
            }
            // Read once into a local, so a listener cleared on another thread between the check
            // and the call cannot become null.
            MessageListener listener = mListener;
            if (listener != null) {
                listener.onReceiveMessage(name, json);
            }
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    public boolean isHideCloseCalled() {
        return mHideCloseCalled;
    }

    public void setPid(int pid) {
        mPid = pid;
    }

    public void setEcId(int ecId) {
        mEcId = ecId;
    }

    /**
     * Tells every web view of the open web view's event and its url.
     */
    public void reportOpenWvEvent(String event, String url) {
        try {
            JSONObject data = WebViewUtils.appendEventData(WebViewUtils.buildEventData(event), "url", url);
            WvManager.getInstance().postMessageToAllWv(WebViewUtils.buildScript(data));
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    public void sendClickTrack(Pos pos, String event, int action) {
        track(pos, event, "action", action);
    }

    public void reportShowEvent(Pos pos, String event) {
        track(pos, event, null, null);
    }

    public void sendCloseTrack(Pos pos, String event, long dur) {
        track(pos, event, "dur", dur);
    }

    public void sendPosEcTrack(Pos pos, String event) {
        track(pos, event, null, null);
    }

    /**
     * Reports {"event", "tid": "sdk", "data": {"pid", "ecid", key: value}}, as OpenWebView does.
     */
    private void track(Pos pos, String event, String key, Object value) {
        try {
            // putOpt skips a null key or value, so show and endcard events carry only pid and
            // ecid. The stored ids are used here, while LrHelper adds the pos argument's ids at
            // the top level. Example: sendCloseTrack(pos, "close", 3000) gives data {"pid",
            // "ecid", "dur": 3000}.
            JSONObject data = new JSONObject().put("pid", mPid).put("ecid", mEcId).putOpt(key, value);
            LrHelper.report(pos, new JSONObject().put("event", event).put("tid", "sdk").put("data", data));
        } catch (JSONException e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }
}
