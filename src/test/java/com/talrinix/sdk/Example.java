/*
 * Robolectric test that runs the SDK from the host's side against TestSupport's SERVER. One config
 * is served at both "/" and "/lazy", together with the creative and endcard files. The test then
 * starts a game activity, inits the SDK with a 2 s refresh and the open web view, and waits until
 * positions 1, 2 and 3 are ready. Next it reloads the open web view with the first cached
 * position, captures the creative loaded into it, changes the lazy config to drop position 2 and
 * waits for the deletion. At the end it prints the page's messages and the requests the server
 * received.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.TestSupport.JSON;
import static com.talrinix.sdk.TestSupport.SERVER;
import static com.talrinix.sdk.TestSupport.await;
import static com.talrinix.sdk.TestSupport.config;
import static com.talrinix.sdk.TestSupport.creatives;
import static com.talrinix.sdk.TestSupport.endCards;
import static com.talrinix.sdk.TestSupport.finishLoad;
import static com.talrinix.sdk.TestSupport.posReady;
import static com.talrinix.sdk.TestSupport.ready;
import static com.talrinix.sdk.TestSupport.scripts;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.unity.BTUnityActivity;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.EcWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as a game does it, against the stand-in server: run with
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // positions 1 and 2 share creative 10, position 3 has creative 20; endcard 100
        String config = config(new int[][] {{1, 10, 100}, {2, 10, 100}, {3, 20, 0}}, new int[][] {{100}});
        // The same body answers the main config request and the lazy requests, so the two configs
        // agree until the change below.
        SERVER.put("/", JSON, config);
        SERVER.put("/lazy", JSON, config);
        creatives(10, 20);
        endCards(100);

        Intent launch = new Intent().putExtra("title", "Welcome back");
        BTUnityActivity game = Robolectric.buildActivity(BTUnityActivity.class, launch).setup().get();
        // Set before init, so a position that becomes ready in the first refresh is not missed.
        DelayPositionUpdate.getInstance().setListener(id -> ready.add(id));
        BTSdk.init(game, SERVER.url(""), 2);
        OpenWebView owv = OpenWebView.getInstance();
        owv.init(game);
        // Robolectric does not run main-looper tasks by itself, so the queued ones are run here.
        shadowOf(Looper.getMainLooper()).idle();
        game.addContentView(owv.getWebView(), new ViewGroup.LayoutParams(-1, -1));
        finishLoad(owv.getWebView());
        TestSupport.watch(owv.getWebView());

        // The ids arrive through the listener set above.
        await(() -> ready.containsAll(asList(1, 2, 3)));
        finishLoad(EcWebView.getInstance().getEcWeb(100));
        Pos pos = DelayPositionDownloadCache.getInstance().getLastCachedPos().get(0);
        owv.reload(pos);
        await(() -> true);
        finishLoad(owv.getWebView());
        // The data of the last loadDataWithBaseURL call is the creative that the reload put into
        // the web view.
        String creative = shadowOf(owv.getWebView()).getLastLoadDataWithBaseURL().data;

        // the server drops position 2; the timer's next round announces it deleted
        SERVER.put("/lazy", JSON, config(new int[][] {{1, 10, 100}, {3, 20, 0}}, new int[][] {{100}}));
        // The new config keeps positions 1 and 3, so the deletion should list position 2 alone.
        await(() -> posReady("delete").contains(asList(2)));

        System.out.println("game launched with type " + game.getIntent().getStringExtra("type"));
        System.out.println("ready positions: " + ready);
        System.out.println("position " + pos.getId() + " shown, creative: " + creative);
        System.out.println("messages of the open web view's page:");
        scripts.forEach(script -> System.out.println("  " + script));
        System.out.println("requests the server received:");
        SERVER.received().forEach(request -> System.out.println("  " + request));
        SERVER.stop();
    }
}
