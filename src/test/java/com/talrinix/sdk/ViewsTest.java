/*
 * Robolectric tests of view helpers, most of them used without starting the SDK: BTWebView's touch
 * areas, WebViewUtils' script building, sending and release, ImmersionUtil's system UI flags, and
 * the extras BTUnityActivity puts on its intents. The tests build their own activities and views,
 * and the only shared helper they use is TestSupport.finishLoad, which ends a page load.
 */
package com.talrinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrinix.sdk.unity.BTUnityActivity;
import com.talrinix.sdk.utils.ImmersionUtil;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.BlockArea;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The Robolectric application, used as the context of the web views and intents built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends one single-pointer event at (x, y) with its down and event times set to now, and
     * returns whether the web view consumed it.
     */
    private static boolean touch(BTWebView webView, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchAreasLetOnlyTheirTouchesThroughAndTellTheFirstDown() {
        BTWebView webView = new BTWebView(context);
        AtomicInteger downs = new AtomicInteger();
        webView.setListener(action -> downs.incrementAndGet());
        // This touch listener consumes every event it gets, so a false result below means the web
        // view stopped the touch before it reached the listener.
        webView.setOnTouchListener((view, event) -> true);

        webView.setInterceptAreas(Collections.singletonList(new BlockArea(0, 0, 100, 100)));
        // A down outside every touch area is refused and does not reach the action listener.
        assertFalse(touch(webView, MotionEvent.ACTION_DOWN, 150, 150));
        assertEquals(0, downs.get());
        assertTrue(touch(webView, MotionEvent.ACTION_DOWN, 50, 50));
        // A move inside the area is consumed, but the action listener is only told of the down, so
        // the count stays at 1.
        assertTrue(touch(webView, MotionEvent.ACTION_MOVE, 60, 60));
        assertEquals(1, downs.get());

        // An area added under a name counts as well as the areas already set.
        webView.addInterceptAreas(Collections.singletonMap("banner", new BlockArea(200, 200, 300, 300)));
        assertTrue(touch(webView, MotionEvent.ACTION_DOWN, 250, 250));
        assertEquals(2, downs.get());
        webView.removeInterceptAreas(Collections.singleton("banner"));
        // After the named area is removed, a down at (150, 150) is consumed; the same down was
        // refused at the start, and the count stays at 2.
        assertTrue(touch(webView, MotionEvent.ACTION_DOWN, 150, 150));
        assertEquals(2, downs.get());
    }

    @Test
    public void webViewUtilsSendOnlyToLoadedViewsAndRelease() throws JSONException {
        // The script format is exact: the event's JSON followed by the '*' target inside
        // window.postMessage.
        assertTrue(WebViewUtils.isSupport(context));
        JSONObject data = WebViewUtils.appendEventData(WebViewUtils.buildEventData("wv.test"), "url", "a");
        String script = WebViewUtils.buildScript(data);
        assertEquals("window.postMessage({\"type\":\"wv.test\",\"url\":\"a\"}, '*')", script);

        Activity activity = Robolectric.setupActivity(Activity.class);
        BTWebView webView = new BTWebView(context);
        activity.setContentView(webView);
        // The page has not finished loading yet, so nothing is evaluated even after the looper
        // runs.
        WebViewUtils.sendEvent(webView, script);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // After onPageFinished the same send reaches the page.
        TestSupport.finishLoad(webView);
        WebViewUtils.sendEvent(webView, script);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());

        // release both detaches the view from its parent and destroys it.
        WebViewUtils.release(webView);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void immersiveFlagsAreKeptOnLayoutAndResumeUntilDestroy() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View decorView = activity.getWindow().getDecorView();
        // These are the four flags that ImmersionUtil keeps on the decor view.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        ImmersionUtil immersion = ImmersionUtil.getInstance();

        immersion.onCreate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flags, decorView.getSystemUiVisibility());
        // Clearing the flags and then running a layout pass shows that the layout listener puts
        // them back.
        decorView.setSystemUiVisibility(0);
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flags, decorView.getSystemUiVisibility());
        decorView.setSystemUiVisibility(0);
        // onResume puts the flags back as well.
        immersion.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flags, decorView.getSystemUiVisibility());

        // After onDestroy, a layout pass leaves the cleared flags alone, so the layout listener
        // has been removed.
        immersion.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        decorView.setSystemUiVisibility(0);
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decorView.getSystemUiVisibility());
    }

    @Test
    public void unityActivityMarksIntentsWithExtras() {
        // A launch intent with a "title" extra gets the "type" extra "3".
        Intent launch = new Intent(context, BTUnityActivity.class).putExtra("title", "hi");
        ActivityController<BTUnityActivity> game = Robolectric.buildActivity(BTUnityActivity.class, launch).setup();
        assertEquals("3", game.get().getIntent().getStringExtra("type"));

        Intent push = new Intent(context, BTUnityActivity.class).putExtra("body", "news");
        // newIntent makes the new intent the activity's intent, and a "body" extra gets the "type"
        // extra "2".
        game.newIntent(push);
        assertEquals(push, game.get().getIntent());
        assertEquals("2", game.get().getIntent().getStringExtra("type"));

        Intent plain = new Intent(context, BTUnityActivity.class);
        // An intent without extras gets no "type" extra.
        game.newIntent(plain);
        assertNull(plain.getStringExtra("type"));
    }
}
