/*
 * Keeps one preloaded BTWebView per ec id, along with its BTJsBridge and an optional message
 * listener, in three concurrent maps keyed by ec id. init must run first: on the UI thread it
 * builds a view and bridge for each ec id AssetsManager holds that has no view yet, starts loading
 * that id's file path, then fires the callback. Page messages come back through JsMsgListener,
 * which handles "reload" itself and forwards others to the listener registered for that id. The
 * report methods forward show, close and pos events to the id's bridge or report why they could
 * not. release detaches the view and resets its bridge but keeps both cached.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * WebView管理类，负责WebView创建，释放，JS bridge的创建和注入
 * 单例实现
 */
public class EcWebView {
    /**
     * key : ec id
     * value : webview
     */
    private Map<Integer, BTWebView> mEcWebs = new ConcurrentHashMap<>();
    /**
     * Every method that talks to a page goes through this map, so for an id absent here those
     * methods do nothing or report an exception.
     */
    private Map<Integer, BTJsBridge> mJsBridges = new ConcurrentHashMap<>();
    /**
     * Filled only by setDispatchMessageListener and emptied per id by release.
     */
    private Map<Integer, DispatchJsMessageListener> mListeners = new ConcurrentHashMap<>();

    /**
     * js层发给sdk消息回调
     */
    public interface DispatchJsMessageListener {
        void onReceiveMessage(String action, JSONObject data);
    }

    /**
     * WebView，BridgeJs初始化完成回调
     */
    public interface InitCallBack {
        void onFinish();
    }

    /**
     * One instance per bridge, bound to a fixed ec id, routing the page's messages back through
     * the singleton.
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener {
        private int mEcId;

        JsMsgListener(int ecid) {
            mEcId = ecid;
        }

        @Override
        public void onReceiveMessage(String action, JSONObject data) {
            try {
                if ("reload".equals(action)) {   // 重新加载当前ec页面
                    // The URL is read again from AssetsManager, so the reload uses the file path
                    // that ec has at that moment.
                    EcWebView.getInstance().reload(mEcId, AssetsManager.getInstance().getById(mEcId).getFilePath());
                } else {
                    DispatchJsMessageListener listener = EcWebView.getInstance().mListeners.get(mEcId);
                    // Messages for an id with no registered listener are dropped without notice.
                    if (getInstance().mListeners.containsKey(mEcId)) {
                        listener.onReceiveMessage(action, data);
                    }
                }
            } catch (Exception e) {
                // Any exception is caught and reported, so none propagates back to the bridge that
                // delivered the message.
                LrHelper.reportSdkException(null, e.toString(),
                        CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static final class EcHolder {
        private static final EcWebView INSTANCE = new EcWebView();
    }

    /**
     * use the lazy singleton mode (Initialization Demand Holder)
     */
    public static EcWebView getInstance() {
        return EcHolder.INSTANCE;
    }
    private EcWebView() {

    }

    /**
     * EcWebView初始化
     */
    public void init(final Context context, final InitCallBack callBack) {
        // WebViews must be created and driven on the UI thread, so the whole loop and the callback
        // run there even when init is called from another thread.
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer ecId : AssetsManager.getInstance().getEc().keySet()) {
                    // Ids that already hold a view are skipped, so calling init again only adds
                    // views for newly known ec ids.
                    if (mEcWebs.containsKey(ecId)) continue;

                    // The application context keeps these long-lived cached views from holding on
                    // to an Activity.
                    BTWebView webView = new BTWebView(context.getApplicationContext());
                    webView.setType("ec");

                    WvManager.getInstance().addWebView(ecId, webView);

                    BTJsBridge webAppInterface = new BTJsBridge();
                    webAppInterface.injectJavaScriptAndPosition(0, 1, webView);
                    webAppInterface.setMessageListener(new JsMsgListener(AssetsManager.getInstance().getById(ecId).getId()));
                    webAppInterface.setEcId(ecId);
                    // The load only starts here; onFinish below means the loads were started, not
                    // that the pages finished.
                    webView.loadUrl(AssetsManager.getInstance().getById(ecId).getFilePath());
                    // Stored after setup, so getEcWeb only ever returns views whose bridge is
                    // already injected.
                    mEcWebs.put(ecId, webView);
                    mJsBridges.put(ecId, webAppInterface);
                }
                // callBack must be non-null; it runs once per init, even when every id was
                // skipped.
                callBack.onFinish();
            }
        });

    }

    /**
     * 更新当前pos id
     */
    public void setPid(int ecId, int posId) {
        DeveloperLog.LogD("EcWebView", String.format("setPid, ecid: %d, posid: %d", ecId, posId));
        // Unknown ec ids are ignored.
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            mJsBridges.get(ecId).setPid(posId);
        }
    }

    /**
     * 设置专属广告消息事件回调
     */
    public void setDispatchMessageListener(int ecId, DispatchJsMessageListener listener) {
        // A null listener is ignored rather than clearing an existing one; only release removes a
        // listener.
        if (mListeners != null && listener != null) {
            mListeners.put(ecId, listener);
        }
    }

    public BTWebView getEcWeb(int ecId) {
        return mEcWebs.get(ecId);
    }

    /**
     * 重新加载指定ec的页面
     */
    public void reload(final int ecId, final String url) {
        BTWebView btWebView = getEcWeb(ecId);
       // Checked before posting, so no UI task is queued for an unknown id or an empty url.
       if (btWebView == null || TextUtils.isEmpty(url)) return;
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeveloperLog.LogD("EcWebView", String.format("reload start, ecid: %d, url: %s ", ecId, url));
                // Checked again on the UI thread, since the map can change between posting and
                // running.
                if (mEcWebs != null && mEcWebs.containsKey(ecId)) {
                    BTWebView btWebView = mEcWebs.get(ecId);
                    btWebView.loadUrl(url);
                    //清空历史记录（不能返回空白页）
                    btWebView.clearHistory();
                }
                DeveloperLog.LogD("EcWebView", String.format("reload end, ecid: %d, url: %s ", ecId, url));
            }
        });


    }

    /**
     * 对应js层的hideClose参数
     */
    public boolean isHideCloseCalled(int ecId) {
        // Returns false both for an unknown id and when the bridge has not recorded the call.
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            return mJsBridges.get(ecId).isHideCloseCalled();
        }
        return false;
    }

    public void reportEcShow(Pos pos, String pageName) {
        DeveloperLog.LogD("EcWebView", String.format("reportEcShow, event: %s", pageName));
        // Routed by the Pos's own ec id, so the Pos must carry the ec it is shown in.
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            DeveloperLog.LogD("EcWebView", String.format("reportEcShow event: %s posid: %d ecid: %d",
                    pageName, pos.getId(), pos.getEcid()));
            mJsBridges.get(pos.getEcid()).reportShowEvent(pos, pageName);
        } else {
            // The reason names the first failed check, in order map, pos, ec id; e.g. a Pos with
            // ec id 7 and no bridge 7 gives "can not found ecid 7 in jsbridges".
            String exceptionReason = "";
            if (mJsBridges == null) {
                exceptionReason = "jsbridges invalid";
            } else if (pos == null) {
                exceptionReason = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                exceptionReason = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportEcShow failed, event: %s, cause: %s", pageName, exceptionReason));
            // pos may be null here and is passed on as is.
            LrHelper.reportSdkException(pos, exceptionReason,
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * 专属广告关闭时上报
     */
    public void reportEcClose(Pos pos, String pageName, long usetime) {
        DeveloperLog.LogD("EcWebView", String.format("reportEcClose, event: %s", pageName));
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            // usetime is passed to the bridge's close track unchanged.
            mJsBridges.get(pos.getEcid()).sendCloseTrack(pos, pageName, usetime);
        } else {
            String exceptionReason = "";
            if (mJsBridges == null) {
                exceptionReason = "jsbridges invalid";
            } else if (pos == null) {
                exceptionReason = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                exceptionReason = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportEcClose failed, event: %s, cause: %s", pageName, exceptionReason));
            LrHelper.reportSdkException(pos, exceptionReason,
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

    }

    /**
     * ec等广告关闭时WebView释放相关工作
     */
    public void release(int ecId) {
        // Drops the listener, zeroes the bridge's pid and ec id, and detaches the view; view and
        // bridge stay in their maps, so init will not rebuild them for this id, and detaching
        // matters because a View can have only one parent.
        DeveloperLog.LogD("EcWebView", String.format("release ecid: %d", ecId));

        if (mListeners != null && mListeners.containsKey(ecId)) {
            mListeners.remove(ecId);
        }
        if (mJsBridges != null && mJsBridges.containsKey(ecId)) {
            mJsBridges.get(ecId).setPid(0);
            mJsBridges.get(ecId).setEcId(0);
        }
        // 清除webview父布局
        if (mEcWebs != null && mEcWebs.containsKey(ecId) && mEcWebs.get(ecId).getParent() != null) {
            ((ViewGroup)mEcWebs.get(ecId).getParent()).removeView(mEcWebs.get(ecId));
        }
    }

    public void reportPosEcEvent(Pos pos, String pageName) {
        DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent, event: %s", pageName));
        // Same routing and failure reporting as reportEcShow, but without the success log.
        if (mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())) {
            mJsBridges.get(pos.getEcid()).sendPosEcTrack(pos, pageName);
        } else {
            String exceptionReason = "";
            if (mJsBridges == null) {
                exceptionReason = "jsbridges invalid";
            } else if (pos == null) {
                exceptionReason = "pos invalid";
            } else if (!mJsBridges.containsKey(pos.getEcid())) {
                exceptionReason = String.format("can not found ecid %d in jsbridges", pos.getEcid());
            }
            DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent failed, event: %s, cause: %s", pageName, exceptionReason));
            LrHelper.reportSdkException(pos, exceptionReason,
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

    }
}
