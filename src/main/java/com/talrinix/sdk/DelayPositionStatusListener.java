package com.talrinix.sdk;

/**
 * Callbacks of the lazy-position refresh, implemented by the app.
 */
public interface DelayPositionStatusListener {

    interface PositionUpdateListener {
        /**
         * The position's creative and endcards are downloaded and the page has been told.
         */
        void onReady(int posId);
    }
}
