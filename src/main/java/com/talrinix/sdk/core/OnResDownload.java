package com.talrinix.sdk.core;

/**
 * Result of a creative or endcard download.
 */
public interface OnResDownload {
    void onDownLoadResult(boolean status, int posId);
}
