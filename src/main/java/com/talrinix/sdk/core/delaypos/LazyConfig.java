/*
 * Holds the result lists of one refresh: positions that are current, to download, to delete and
 * cached, and the same split for endcards. It has no logic. Each list stays null until its setter
 * runs, and deleteEc and cachedEc can be set but not read here.
 */
package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.util.List;

/**
 * What one refresh found by diffing the lazy config against the cache.
 */
public class LazyConfig {

    private List<Pos> currentPos;
    private List<Pos> downloadPos;
    private List<Pos> deletePos;
    private List<Pos> cachedPos;
    private List<EndCard> downloadEc;
    private List<EndCard> deleteEc;
    private List<EndCard> cachedEc;

    public List<Pos> getCurrentPos() {
        return currentPos;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through the
     * getter.
     */
    public void setCurrentPos(List<Pos> currentPos) {
        this.currentPos = currentPos;
    }

    public List<Pos> getDownloadPos() {
        return downloadPos;
    }

    public void setDownloadPos(List<Pos> downloadPos) {
        this.downloadPos = downloadPos;
    }

    public List<Pos> getDeletePos() {
        return deletePos;
    }

    public void setDeletePos(List<Pos> deletePos) {
        this.deletePos = deletePos;
    }

    public List<Pos> getCachedPos() {
        return cachedPos;
    }

    public void setCachedPos(List<Pos> cachedPos) {
        this.cachedPos = cachedPos;
    }

    public List<EndCard> getDownloadEc() {
        return downloadEc;
    }

    public void setDownloadEc(List<EndCard> downloadEc) {
        this.downloadEc = downloadEc;
    }

    public void setDeleteEc(List<EndCard> deleteEc) {
        this.deleteEc = deleteEc;
    }

    public void setCachedEc(List<EndCard> cachedEc) {
        this.cachedEc = cachedEc;
    }
}
