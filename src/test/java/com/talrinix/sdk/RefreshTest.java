package com.talrinix.sdk;

import static com.talrinix.sdk.TestSupport.SERVER;
import static com.talrinix.sdk.TestSupport.await;
import static com.talrinix.sdk.TestSupport.config;
import static com.talrinix.sdk.TestSupport.creatives;
import static com.talrinix.sdk.TestSupport.endCards;
import static com.talrinix.sdk.TestSupport.posReady;
import static com.talrinix.sdk.TestSupport.ready;
import static com.talrinix.sdk.TestSupport.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Test
    public void refreshMakesPositionsReadyOnPagesAndListener() {
        creatives(101, 102);
        endCards(201);
        start(config(new int[][] {{11, 101, 201}, {12, 101, 201}, {13, 102, 0}}, new int[][] {{201}}));

        await(() -> ready.containsAll(asList(11, 12, 13)));
        assertTrue(posReady("new").containsAll(asList(asList(11), asList(12), asList(13))));
        assertEquals(1, SERVER.received("/c101").size());
        assertTrue(SERVER.received("/lazy").get(0).contains("[11,12,13]"));
    }
}
