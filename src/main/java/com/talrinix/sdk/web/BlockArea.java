package com.talrinix.sdk.web;

import android.graphics.RectF;

/**
 * A rectangle of a BTWebView, its edges in the view's pixels, whose touches reach the page.
 */
public class BlockArea {

    private final RectF mRect;

    public BlockArea(float left, float top, float right, float bottom) {
        mRect = new RectF(left, top, right, bottom);
    }

    public boolean isBlockArea(float x, float y) {
        return mRect.contains(x, y);
    }
}
