/*
 * Configures a WebView with fixed settings, keeps its content pinned at the origin, sizes its
 * height to the bottom of the window's visible frame, and filters touches by registered areas.
 * Areas come from a list that is replaced whole and a keyed map that is edited piece by piece; a
 * flag gates the filtering. While the flag is set, a touch reaches the page only if its point lies
 * inside some area, and a down inside an area also notifies the listener. Each load resets the
 * loaded state, which other code must set again through setLoaded.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talrinix.sdk.utils.DeveloperLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于处理webView的触摸事件阻断,禁止滚动等功能
 */
public final class BTWebView extends WebView {
    /**
     * Recomputed by whichever of setInterceptAreas, addInterceptAreas or removeInterceptAreas ran
     * last, so it reflects only that method's own source of areas.
     */
    private boolean shouldInterceptTouchEvent;

    /**
     * Reused on every measure pass so no new Rect is allocated each time.
     */
    private Rect mRect = new Rect();
    private List<BlockArea> mAreas;
    /**
     * The concurrent map lets dispatch iterate while areas are added or removed without throwing
     * ConcurrentModificationException.
     */
    private Map<String, BlockArea> mAreasMap = new ConcurrentHashMap<>();

    /**
     * 是否已加载完成，每次加载时重置为false
     */
    private boolean isLoaded;

    private BTWebViewListener mListener;
    /**
     * web类型，如 ec
     */
    private String mType;

    public BTWebView(Context context) {
        super(context);
        final WebSettings settings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);

        settings.setBuiltInZoomControls(false);         // Enables or disables WebView zoom mechanisms.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setEnableSmoothTransition(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); // 禁止js自动打开新窗口
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //用于设置是否为WebView获取内容焦点
        settings.setNeedInitialFocus(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        setHorizontalScrollBarEnabled(false);   //Sets whether the horizontal scrollbar should be drawn or not
        setVerticalScrollBarEnabled(false);     //Sets whether the vertical scrollbar should be drawn or not
        // A scale of 0 leaves the initial zoom to the WebView, which with the wide viewport and
        // overview mode fits the page to the view width.
        setInitialScale(0);
        // This later call replaces the LOAD_NO_CACHE set above, so cached content is used when
        // present and the network otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLoadWithOverviewMode(true);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setWebViewClient(new BTBaseWebViewClient(context));


        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * web类型，如 ec
     */
    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setInterceptAreas(List<BlockArea> interceptAreas) {
        // A null or empty list clears the flag even if the map still holds areas, until the map is
        // next changed.
        shouldInterceptTouchEvent = (interceptAreas != null && !interceptAreas.isEmpty());
        DeveloperLog.LogD("BTWebView", String.format("shouldInterceptTouchEvent: %s", Boolean.toString(shouldInterceptTouchEvent)));
        mAreas = interceptAreas;
    }

    public void addInterceptAreas(Map<String , BlockArea> interceptAreas) {
        if (interceptAreas != null) {
            for (Map.Entry<String , BlockArea> entry : interceptAreas.entrySet()) {
                mAreasMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Entries with an existing key overwrite the earlier area; a null argument only recomputes
        // the flag.
        shouldInterceptTouchEvent = !mAreasMap.isEmpty();
    }

    public void removeInterceptAreas(Set<String> keys) {
        // The key set must not be null; keys not in the map are ignored.
        for (String key : keys) {
            mAreasMap.remove(key);
        }
        shouldInterceptTouchEvent = !mAreasMap.isEmpty();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DeveloperLog.LogD("BTWebView", "dispatchTouchEvent: " + event.getAction());
        // The check uses each event's own coordinates, so a drag that starts inside an area and
        // moves outside has its later moves dropped.
        if (!shouldInterceptTouchEvent) return super.dispatchTouchEvent(event);
        boolean isBlocked = isBlockArea(event.getX(), event.getY());
        if (isBlocked) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                DeveloperLog.LogD("BTWebView", String.format("intercept success, dispatchTouchEvent action: %d success", event.getAction()));
                if (mListener != null) {
                    mListener.onDispatchTouchEvent(event.getAction());
                }
            }
            return super.dispatchTouchEvent(event);
        } else {
            // Returning false means this view did not handle the touch, so it never reaches the
            // page.
            return false;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // 始终固定在原点，禁止滚动
        super.scrollTo(0, 0);
    }

    private boolean isBlockArea(float x, float y) {
        // The list is checked before the map; a point in either counts, so a match in the list
        // skips the map entirely.
        if (inBlockList(x, y)) return true;
        if (inBlockMap(x, y)) return true;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DeveloperLog.LogD("BTWebView", "onTouchEvent: " + event.getAction());
        return super.onTouchEvent(event);
    }

    /**
     * 将高度设置为窗口可见区域的bottom
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The frame is in window coordinates, so its bottom shrinks when something such as the
        // soft keyboard covers the lower screen.
        getWindowVisibleDisplayFrame(mRect);
        // The height ignores the parent's measure spec; for example, if the visible frame ends at
        // 1200 pixels, the view is 1200 tall whatever height the layout offered.
        setMeasuredDimension(getMeasuredWidth(), mRect.bottom);
    }

    public void setListener(BTWebViewListener listener) {
        mListener = listener;
    }

    private boolean inBlockList(float x, float y) {
        // A null list is treated as empty, so only the map can match.
        if (mAreas == null || mAreas.isEmpty()) return false;
        for (BlockArea area : mAreas) {
            if (area.isBlockArea(x, y)) return true;
        }
        return false;
    }

    private boolean inBlockMap(float x, float y) {
        if (mAreasMap == null || mAreasMap.isEmpty()) return false;
        for (Map.Entry<String, BlockArea> entry : mAreasMap.entrySet()) {
            if (entry.getValue().isBlockArea(x, y)) return true;
        }
        return false;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl) {
        // Cleared before delegating so that a caller polling isLoaded never sees the previous
        // page's state during the new load.
        isLoaded = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        isLoaded = false;
        super.loadUrl(url);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public interface BTWebViewListener {
        void onDispatchTouchEvent(int action);
    }
}
