package com.talrinix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.stub.StubAdServer;
import com.talrinix.sdk.unity.BTUnityActivity;
import com.talrinix.sdk.web.BTWebView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the stand-in server, the start as a game calls it, and the open web view
 * as the page that records what the SDK sends it.
 */
final class TestSupport {

    static final String JSON = "application/json";
    static final StubAdServer SERVER = newServer();
    /** The scripts that the page got, in order. */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** The ids that the app's listener heard ready. */
    static final List<Integer> ready = new CopyOnWriteArrayList<>();
    private static BTWebView page;
    private static ValueCallback<String> lastCallback;

    private static StubAdServer newServer() {
        try {
            StubAdServer server = new StubAdServer();
            server.put("/lr", JSON, "{}");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * As a game does: launches the activity with the open web view on it, its page loaded, and
     * starts the SDK, refreshing every second, on the server's main and lazy config.
     */
    static ActivityController<BTUnityActivity> start(String mainConfig, String lazyConfig) {
        ActivityController<BTUnityActivity> controller = showOpenWebView();
        SERVER.put("/", JSON, mainConfig);
        DelayPositionUpdate.getInstance().setListener(id -> ready.add(id));
        BTSdk.init(controller.get(), SERVER.url(""), 1);
        SERVER.put("/lazy", JSON, lazyConfig);
        return controller;
    }

    static ActivityController<BTUnityActivity> start(String config) {
        return start(config, config);
    }

    static ActivityController<BTUnityActivity> showOpenWebView() {
        scripts.clear();
        ready.clear();
        OpenWebView owv = OpenWebView.getInstance();
        owv.init(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        owv.release();
        ActivityController<BTUnityActivity> controller = Robolectric.buildActivity(BTUnityActivity.class).setup();
        controller.get().addContentView(owv.getWebView(), new ViewGroup.LayoutParams(-1, -1));
        finishLoad(owv.getWebView());
        watch(owv.getWebView());
        return controller;
    }

    /** From now on, await keeps the scripts that this page gets. */
    static void watch(BTWebView webView) {
        page = webView;
        lastCallback = shadowOf(page).getLastEvaluatedJavascriptCallback();
    }

    /** Whether the server got a report that holds part. */
    static boolean reported(String part) {
        return SERVER.received("/lr").stream().anyMatch(body -> body.contains(part));
    }

    /** Waits for the server to get the next lazy config request. */
    static void awaitNextRound() {
        int rounds = SERVER.received("/lazy").size();
        await(() -> SERVER.received("/lazy").size() > rounds);
    }

    /** Ends the web view's page load as the engine does. */
    static void finishLoad(BTWebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** A config: positions as {id, crid, ecid, path}, endcards as {id, path}. */
    static String config(int[][] positions, int[][] endCards, int... retries) {
        try {
            JSONArray pos = new JSONArray();
            JSONArray lazy = new JSONArray();
            for (int[] p : positions) {
                pos.put(new JSONObject().put("id", p[0]).put("crid", p[1]).put("ecid", p[2]).put("url", SERVER.url("/c" + p[1])));
                lazy.put(p[0]);
            }
            JSONArray ecs = new JSONArray();
            for (int[] ec : endCards) {
                ecs.put(new JSONObject().put("id", ec[0]).put("urls", new JSONArray().put(SERVER.url("/ec" + ec[0]))));
            }
            return new JSONObject().put("pos", pos).put("ecs", ecs).put("lazyPos", lazy)
                    .put("retries", new JSONArray(retries)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves an html creative for each crid. */
    static void creatives(int... crids) {
        for (int crid : crids) {
            SERVER.put("/c" + crid, "text/html; charset=utf-8", "<html>creative " + crid + "</html>");
        }
    }

    static void endCards(int... ids) {
        for (int id : ids) {
            SERVER.put("/ec" + id, "text/html", "<html>endcard " + id + "</html>");
        }
    }

    /**
     * Runs the main looper's work one task at a time, keeping each script that the page gets,
     * until done holds and the work posted before is run; fails after 20 s.
     */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (boolean finished = false; !finished || !looper.isIdle(); ) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            finished = finished || done.getAsBoolean();
            if (looper.isIdle()) {
                sleep(10);
                continue;
            }
            looper.runOneTask();
            ValueCallback<String> callback = shadowOf(page).getLastEvaluatedJavascriptCallback();
            if (callback != lastCallback) {
                lastCallback = callback;
                scripts.add(shadowOf(page).getLastEvaluatedJavascript());
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message of a script that the SDK sent a page. */
    static JSONObject message(String script) {
        try {
            return new JSONObject(script.substring("window.postMessage(".length(), script.lastIndexOf(", '*')")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The position ids, sorted, of each "wv.posReady" message of these states that the page got. */
    static List<List<Integer>> posReady(String states) {
        List<List<Integer>> result = new ArrayList<>();
        for (String script : scripts) {
            JSONObject message = message(script);
            if ("wv.posReady".equals(message.optString("type")) && states.equals(message.optString("states"))) {
                List<Integer> ids = new ArrayList<>();
                JSONArray pos = message.optJSONArray("pos");
                for (int i = 0; i < pos.length(); i++) {
                    ids.add(pos.optJSONObject(i).optInt("id"));
                }
                Collections.sort(ids);
                result.add(ids);
            }
        }
        return result;
    }
}
