/*
 * Robolectric tests of the open web view and the endcard web views once the SDK has started. Each
 * test starts the SDK with TestSupport.start and waits for a position to be ready. It then drives
 * the views directly: it loads a ready position's creative, posts messages to the "btBridge"
 * JavaScript interface, and sends touches. It checks what is loaded, which messages reach the
 * app's dispatch listener (collected in heard), and which events reach the server's "/lr" path.
 * Ready positions are looked up in the last cached list of DelayPositionDownloadCache.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.TestSupport.SERVER;
import static com.talrinix.sdk.TestSupport.await;
import static com.talrinix.sdk.TestSupport.awaitNextRound;
import static com.talrinix.sdk.TestSupport.config;
import static com.talrinix.sdk.TestSupport.creatives;
import static com.talrinix.sdk.TestSupport.endCards;
import static com.talrinix.sdk.TestSupport.finishLoad;
import static com.talrinix.sdk.TestSupport.message;
import static com.talrinix.sdk.TestSupport.ready;
import static com.talrinix.sdk.TestSupport.reported;
import static com.talrinix.sdk.TestSupport.scripts;
import static com.talrinix.sdk.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.BlockArea;
import com.talrinix.sdk.web.EcWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {

    private static final int[][] NO_POSITIONS = {};
    /**
     * A fresh list for each test, filled by the dispatch listeners so a test can check which
     * messages reached the app.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Finds the Pos with this id in the last cached positions; get() throws if the position is not
     * there.
     */
    private static Pos readyPos(int id) {
        return DelayPositionDownloadCache.getInstance().getLastCachedPos().stream()
                .filter(pos -> pos.getId() == id).findFirst().get();
    }

    /**
     * The object that the SDK registered on the view as "btBridge", read from Robolectric's
     * shadow.
     */
    private static BTJsBridge bridge(BTWebView webView) {
        return (BTJsBridge) shadowOf(webView).getJavascriptInterface("btBridge");
    }

    @Test
    public void openWebViewLoadsRelaysMessagesAndReportsItsClose() {
        creatives(301);
        start(config(new int[][] {{81, 301, 0}}, new int[][] {}));
        await(() -> ready.contains(81));
        OpenWebView owv = OpenWebView.getInstance();
        BTWebView page = owv.getWebView();
        owv.setDispatchMessageListener((action, data) -> heard.add(action + data));

        owv.reload(readyPos(81));
        // Since the condition always holds, this await only runs the looper's posted work until
        // the looper is idle.
        await(() -> true);
        // A plain html creative is loaded as data, with its download url as the base url.
        assertEquals("<html>creative 301</html>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(SERVER.url("/c301"), shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // "reload" loads the url given in its data, and "clearWv" clears the cache; only
        // "hideClose" reaches the dispatch listener.
        bridge(page).postMessage("reload", "{\"url\":\"" + SERVER.url("/page") + "\"}");
        bridge(page).postMessage("clearWv", null);
        bridge(page).postMessage("hideClose", "{}");
        await(() -> true);
        assertEquals(SERVER.url("/page"), shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertTrue(owv.isHideCloseCalled(0));
        assertEquals(Collections.singletonList("hideClose{}"), heard);

        // Ending the load lets the page take the close message whose script is checked below.
        finishLoad(page);
        owv.reportEvent("sdk_wv_close", 1500);
        await(() -> reported("{\"event\":\"sdk_wv_close\",\"tid\":\"sdk\",\"data\":{\"dur\":1500}}"));
        assertEquals("wv.webviewClose", message(scripts.get(scripts.size() - 1)).optString("type"));
    }

    @Test
    public void openWebViewShowsAZipCreativeCountsClicksAndReleases() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ad/index.html"));
            out.write("<html>zip</html>".getBytes(StandardCharsets.UTF_8));
        }
        // The creative is served as a zip holding ad/index.html.
        SERVER.put("/c302", "application/zip", zip.toByteArray());
        start(config(new int[][] {{82, 302, 0}}, new int[][] {}));
        await(() -> ready.contains(82));
        OpenWebView owv = OpenWebView.getInstance();
        BTWebView page = owv.getWebView();

        owv.reload(readyPos(82));
        await(() -> true);
        String file = shadowOf(page).getLastLoadedUrl();
        // The url loaded for a zip creative is a file url whose contents are the entry's html.
        assertEquals("<html>zip</html>", new String(Files.readAllBytes(new File(URI.create(file)).toPath()), StandardCharsets.UTF_8));

        page.setInterceptAreas(Collections.singletonList(new BlockArea(0, 0, 100, 100)));
        long now = SystemClock.uptimeMillis();
        // A down inside the touch area leads to an "sdk_pos_click" report for position 82.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        await(() -> reported("{\"event\":\"sdk_pos_click\",\"tid\":\"sdk\",\"data\":{\"pid\":0,\"ecid\":0,\"action\":0},\"pid\":82"));

        owv.setDispatchMessageListener((action, data) -> heard.add(action));
        owv.release();
        // After release the view is detached, and a bridge message no longer reaches the listener
        // set just before.
        bridge(page).postMessage("custom", "{}");
        assertNull(page.getParent());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void endcardWebViewsLoadRouteMessagesAndReport() {
        creatives(303);
        endCards(401);
        start(config(new int[][] {{83, 303, 401}}, new int[][] {{401}}));
        await(() -> ready.contains(83));
        EcWebView ecWebView = EcWebView.getInstance();
        BTWebView ec = ecWebView.getEcWeb(401);
        String file = AssetsManager.getInstance().getById(401).getFilePath();
        // The endcard view loads the file path that AssetsManager holds for id 401.
        assertEquals(file, shadowOf(ec).getLastLoadedUrl());
        // the rounds after keep the file that the endcard's page reloads
        awaitNextRound();
        // Two more rounds pass, and the endcard's file still exists afterwards.
        awaitNextRound();
        assertTrue(new File(URI.create(file)).exists());

        ecWebView.setDispatchMessageListener(401, (action, data) -> heard.add(action + data));
        bridge(ec).postMessage("next", "{\"step\":2}");
        // "reload" clears the view's history and does not reach the listener; only "next" with its
        // data does.
        bridge(ec).postMessage("reload", null);
        await(() -> true);
        assertEquals(Collections.singletonList("next{\"step\":2}"), heard);
        assertTrue(shadowOf(ec).wasClearHistoryCalled());

        Pos pos = readyPos(83);
        // Ties endcard 401 to position 83, which appears as the pid in the reports below.
        ecWebView.setPid(401, 83);
        ecWebView.reportEcShow(pos, "ec_show");
        ecWebView.reportEcClose(pos, "ec_close", 3000);
        ecWebView.reportPosEcEvent(pos, "pos_ec");
        await(() -> reported("{\"event\":\"ec_show\",\"tid\":\"sdk\",\"data\":{\"pid\":83,\"ecid\":401},\"pid\":83,\"crid\":303,\"ecid\":401}")
                && reported("{\"event\":\"ec_close\",\"tid\":\"sdk\",\"data\":{\"pid\":83,\"ecid\":401,\"dur\":3000}")
                && reported("{\"event\":\"pos_ec\",\"tid\":\"sdk\",\"data\":{\"pid\":83,\"ecid\":401}"));
    }

    @Test
    public void endcardWithoutBridgeIsReportedAndReleaseDropsItsListener() {
        creatives(304);
        endCards(402);
        // Position 85 points to ecid 499, which is not in the endcard list, so no endcard view
        // exists for it.
        start(config(new int[][] {{84, 304, 402}, {85, 304, 499}}, new int[][] {{402}}));
        await(() -> ready.contains(84));
        EcWebView ecWebView = EcWebView.getInstance();
        BTWebView ec = ecWebView.getEcWeb(402);
        // Gives the endcard view a parent, so the null parent checked after release shows a
        // detach.
        new FrameLayout(ec.getContext()).addView(ec);

        ecWebView.reportEcShow(readyPos(85), "ec_show");
        // Reporting a show for 85 finds no bridge for ecid 499 and reports that failure instead.
        await(() -> reported("can not found ecid 499 in jsbridges"));

        ecWebView.setDispatchMessageListener(402, (action, data) -> heard.add(action));
        // release(402) detaches the view and drops its listener, so the "next" posted afterwards
        // is not heard.
        ecWebView.release(402);
        bridge(ec).postMessage("next", "{}");
        assertNull(ec.getParent());
        assertTrue(heard.isEmpty());
    }
}
