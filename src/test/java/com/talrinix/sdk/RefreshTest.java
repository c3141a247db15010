/*
 * Robolectric tests of the SDK's refresh rounds. Each test starts the SDK on the local server
 * through TestSupport.start and then changes the "/lazy" body to drive the next round. It checks
 * the "wv.posReady" scripts the page got, the ids the app's listener heard, how often the server
 * was asked for each creative or endcard path, and which cache files exist. SERVER is static and
 * never forgets a request, so each test uses its own position ids and crids to keep request counts
 * apart.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.TestSupport.JSON;
import static com.talrinix.sdk.TestSupport.SERVER;
import static com.talrinix.sdk.TestSupport.await;
import static com.talrinix.sdk.TestSupport.awaitNextRound;
import static com.talrinix.sdk.TestSupport.config;
import static com.talrinix.sdk.TestSupport.creatives;
import static com.talrinix.sdk.TestSupport.endCards;
import static com.talrinix.sdk.TestSupport.message;
import static com.talrinix.sdk.TestSupport.posReady;
import static com.talrinix.sdk.TestSupport.ready;
import static com.talrinix.sdk.TestSupport.reported;
import static com.talrinix.sdk.TestSupport.scripts;
import static com.talrinix.sdk.TestSupport.sleep;
import static com.talrinix.sdk.TestSupport.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.unity.BTUnityActivity;
import com.talrinix.sdk.utils.BTTimerExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.web.EcWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * With this empty table, config writes an empty "ecs" array.
     */
    private static final int[][] NO_ENDCARDS = {};

    @Test
    public void refreshMakesPositionsReadyOnPagesAndListener() {
        // Positions 11 and 12 share creative 101 and endcard 201, while 13 has ecid 0 and no
        // endcard; the same config answers both the main and the lazy request.
        creatives(101, 102);
        endCards(201);
        start(config(new int[][] {{11, 101, 201}, {12, 101, 201}, {13, 102, 0}}, new int[][] {{201}}));

        // Waits for the listener to hear all three ids and for a "/lazy" request whose body lists
        // them as [11,12,13].
        await(() -> ready.containsAll(asList(11, 12, 13))
                && SERVER.received("/lazy").stream().anyMatch(ids -> ids.contains("[11,12,13]")));
        // posReady sorts each message's ids, so the single-id lists show that each position came
        // in a "new" message of its own.
        assertTrue(posReady("new").containsAll(asList(asList(11), asList(12), asList(13))));
        // one download for the creative that two positions share
        assertEquals(1, SERVER.received("/c101").size());
    }

    @Test
    public void checkPositionReplaysTheLastDeletedThenCachedPositions() {
        creatives(111, 112);
        start(config(new int[][] {{21, 111, 0}, {22, 112, 0}}, NO_ENDCARDS));
        await(() -> ready.containsAll(asList(21, 22)));
        // Dropping 22 from the lazy config makes the next round announce 22 in a "delete" message.
        SERVER.put("/lazy", JSON, config(new int[][] {{21, 111, 0}}, NO_ENDCARDS));
        await(() -> posReady("delete").contains(asList(22)));
        // Clearing the scripts leaves only what checkPosition sends, so the "delete" awaited next
        // must be a replay.
        scripts.clear();

        DelayPositionUpdate.getInstance().checkPosition(21);

        await(() -> posReady("delete").contains(asList(22)));
        // The last two scripts are the replay: the last "delete" message comes first, then a "new"
        // message that carries 21.
        List<String> replay = scripts.subList(scripts.size() - 2, scripts.size());
        assertEquals("delete", message(replay.get(0)).optString("states"));
        assertEquals("new", message(replay.get(1)).optString("states"));
        assertTrue(replay.get(1).contains("\"id\":21"));
    }

    @Test
    public void keptReusedAndDroppedPositionsAreAnnouncedWithoutDownloads() {
        creatives(121, 122, 123, 124);
        start(config(new int[][] {{31, 121, 0}, {32, 121, 0}, {33, 122, 0}, {35, 123, 0}, {36, 124, 0}}, NO_ENDCARDS));
        await(() -> ready.containsAll(asList(31, 32, 33, 35, 36)));
        Context context = RuntimeEnvironment.getApplication();
        String sharedUrl = SERVER.url("/c121");
        String ownUrl = SERVER.url("/c122");
        // The "-header" file of creative 122 exists after its download, so the check below that it
        // is gone means something.
        assertTrue(Cache.getCacheFile(context, ownUrl, "-header").exists());

        // 31 changes to the downloaded 123, 34 is new on the downloaded 121, 35 is kept;
        // 32 is dropped but shares 121, 33 is dropped with the only use of 122, 36 is dropped but
        // the new 37 takes its 124
        SERVER.put("/lazy", JSON, config(new int[][] {{31, 123, 0}, {34, 121, 0}, {35, 123, 0}, {37, 124, 0}}, NO_ENDCARDS));

        // Awaits one "delete" message with exactly 32, 33 and 36, and one "new" message with
        // exactly 31, 34, 35 and 37.
        await(() -> posReady("delete").contains(asList(32, 33, 36)) && posReady("new").contains(asList(31, 34, 35, 37)));
        // The first script to mention 34 is the "new" message, and it carries 31 with its changed
        // crid 123.
        String cached = scripts.stream().filter(script -> script.contains("\"id\":34")).findFirst().get();
        assertTrue(cached.contains("{\"id\":31,\"crid\":123"));
        // 34 reuses the creative already downloaded for 31 and 32, and the listener is not told of
        // it.
        assertFalse(ready.contains(34));
        // Each of these creatives was asked for once over both rounds: 121 and 124 are reused, and
        // 123 was downloaded for 35 in the first round.
        assertEquals(1, SERVER.received("/c121").size());
        assertEquals(1, SERVER.received("/c123").size());
        assertEquals(1, SERVER.received("/c124").size());
        assertTrue(Cache.getCacheFile(context, sharedUrl, null).exists());
        assertTrue(Cache.getCacheFile(context, SERVER.url("/c124"), null).exists());
        // Position 33 was the only user of 122, so both its file and its header file are deleted;
        // 121 and 124 are still in use and stay.
        assertFalse(Cache.getCacheFile(context, ownUrl, null).exists());
        assertFalse(Cache.getCacheFile(context, ownUrl, "-header").exists());
    }

    @Test
    public void failuresEndTheRoundWithoutReadyAndTheNextRoundRuns() {
        // the main config cannot be had
        BTSdk.init(RuntimeEnvironment.getApplication(), SERVER.url("/down"), 1);
        // With "/down" as the base url, nothing is served, and the report of the failure goes to
        // "/down/lr".
        await(() -> SERVER.received("/down/lr").stream().anyMatch(body -> body.contains("down answered 404")));
        // the lazy config is no config
        start(config(new int[][] {{41, 141, 0}}, NO_ENDCARDS), "{}");
        await(() -> reported("No value for pos"));
        awaitNextRound();
        // the creative is not served
        SERVER.put("/lazy", JSON, config(new int[][] {{42, 142, 0}}, NO_ENDCARDS));
        // Creative 142 is never served; waiting for two requests shows it was asked for again
        // after the 404.
        await(() -> SERVER.received("/c142").size() >= 2 && reported("c142 answered 404"));
        // the endcard is not served
        creatives(143);
        SERVER.put("/lazy", JSON, config(new int[][] {{43, 143, 243}}, new int[][] {{243}}));
        await(() -> reported("ec243 answered 404"));
        awaitNextRound();
        // the failed endcard is fetched again once it is served
        endCards(243);
        // Once endcard 243 is served, a later round fetches it again and builds its web view.
        await(() -> EcWebView.getInstance().getEcWeb(243) != null);

        // start cleared ready, so no position was announced to the listener during any of these
        // failures.
        assertTrue(ready.isEmpty());
        assertTrue(posReady("new").stream().noneMatch(ids -> ids.contains(42)));
    }

    @Test
    public void aFailedDownloadIsTriedAgainAfterTheRetryDelay() {
        // The trailing 1 gives the config a "retries" array of [1].
        start(config(new int[][] {{51, 151, 0}}, NO_ENDCARDS, 1));
        await(() -> SERVER.received("/c151").size() == 1);
        // Rounds are counted after the first failed download to show that the second download does
        // not come from a new round.
        int rounds = SERVER.received("/lazy").size();
        creatives(151);

        await(() -> ready.contains(51));
        assertEquals(2, SERVER.received("/c151").size());
        // The lazy request count is unchanged, so the second /c151 request came from the retry
        // delay.
        assertEquals(rounds, SERVER.received("/lazy").size());
    }

    @Test
    public void noRefreshWhileTheAppIsInTheBackground() {
        creatives(161);
        ActivityController<BTUnityActivity> game = start(config(new int[][] {{61, 161, 0}}, NO_ENDCARDS));
        await(() -> ready.contains(61));

        game.pause().stop();
        // The first sleep lets a round that was already under way finish before the count is
        // taken.
        sleep(1500);
        int rounds = SERVER.received("/lazy").size();
        sleep(2500);
        // No "/lazy" request arrives in 2.5 s while the activity is stopped, although the refresh
        // period is one second.
        assertEquals(rounds, SERVER.received("/lazy").size());

        game.start();
        awaitNextRound();

        // a stopped timer starts again
        BTTimerExecutor.getInstance().stop();
        // Restarts the stopped timer with a one-second period and the current time in seconds.
        BTTimerExecutor.getInstance().start(1, System.currentTimeMillis() / 1000);
        awaitNextRound();
    }
}
