/*
 * Reconciles a newly fetched position and endcard config with what is already downloaded, and
 * returns the outcome as a LazyConfig. update diffs positions first, then endcards; each diff
 * sorts entries into kept, deleted and to-be-downloaded lists and deletes cache files nothing
 * references any more. Positions are held by id in mPosMap and downloaded creatives by crid in
 * mCreativeMap, so positions sharing a crid share one download. updatePos and updateCreative feed
 * finished downloads back in. The last cached and deleted lists are kept as snapshots, which the
 * getters return as copies.
 */
package com.talrinix.sdk.core.delaypos;

import android.os.Build;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.EcWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class DelayPositionDownloadCache {

    private static DelayPositionDownloadCache INSTANCE = null;

    /**
     * Positions whose creative file is in place, keyed by position id; every put in the shown code
     * happens after a file has been attached.
     */
    private Map<Integer, Pos> mPosMap;
    private Map<Integer, EndCard> mEndCardMap;
    /**
     * Downloaded creatives keyed by crid; their mime type and file are copied onto any new or
     * changed position with the same crid.
     */
    private Map<Integer, Pos> mCreativeMap;

    /**
     * Snapshots of the last diff; a diff with an empty list leaves the previous snapshot in place.
     */
    private List<Pos> mLastCachedPos;
    private List<Pos> mLastDeletedPos;

    private DelayPositionDownloadCache() {
        this.mPosMap = new ConcurrentHashMap<>();
        this.mEndCardMap = new ConcurrentHashMap<>();
        this.mCreativeMap = new ConcurrentHashMap<>();
        this.mLastCachedPos = new ArrayList<>();
        this.mLastDeletedPos = new ArrayList<>();
    }

    public static synchronized DelayPositionDownloadCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DelayPositionDownloadCache();
        }

        return INSTANCE;
    }

    /**
     * Both diffs fill the same LazyConfig, which carries the current, download, delete and cached
     * position lists and the download, delete and cached endcard lists.
     */
    public LazyConfig update(Config config) {
        LazyConfig lazyConfig = new LazyConfig();
        updatePosition(config.getPos(), lazyConfig);
        updateEndcard(config.getEcs(), lazyConfig);
        return lazyConfig;
    }

    /**
     * Called once a position's creative has downloaded: registers it with PosManager, stores it by
     * id and puts it last in the cached snapshot.
     */
    public void updatePos(Pos pos) {
        PosManager.getInstance().addPos(pos);
        mPosMap.put(pos.getId(), pos);
        addCachedPos(pos);
    }

    public void updateCreative(Pos pos) {
        mCreativeMap.put(pos.getCrid(), pos);
    }

    /**
     * Example: mPosMap holds 1 (crid 10) and 2 (crid 20), the new list holds 1 (crid 10) and 3
     * (crid 20), and crid 20 is in mCreativeMap. Position 1 keeps its crid and is cached; 2 is
     * deleted, but its files stay because crid 20 is still listed; 3 takes crid 20's mime type and
     * file and is cached without a download. Had crid 20 not been downloaded, 3 would appear in
     * currentPos and, as the only one for crid 20, in downloadPos.
     */
    private void updatePosition(List<Pos> posList, LazyConfig lazyConfig) {
        Map<Integer, Pos> newPosMap = new HashMap<>();
        Map<Integer, Pos> newCridMap = new HashMap<>();
        // newCridMap keeps the first position seen for each crid, while a repeated id overwrites
        // the earlier entry in newPosMap.
        for (Pos pos : posList) {
            newPosMap.put(pos.getId(), pos);
            if (!newCridMap.containsKey(pos.getCrid())) {
                newCridMap.put(pos.getCrid(), pos);
            }
        }

        Map<Integer, Pos> queueMap = new HashMap<>();
        Map<Integer, Pos> cridQueueMap = new HashMap<>();
        List<Pos> deletePos = new LinkedList<>();
        List<Pos> cachedPos = new LinkedList<>();
        // Removing from mPosMap while iterating its values is allowed here, because
        // ConcurrentHashMap iterators do not throw on concurrent change.
        for (Pos pos:mPosMap.values()) {
            if (!newPosMap.containsKey(pos.getId())) {
                deletePos.add(pos);
                mPosMap.remove(pos.getId());
                // The position is removed from mPosMap first. Its files are deleted only if no
                // remaining or new position uses the same crid.
                if (!newCridMap.containsKey(pos.getCrid())) {
                    removePosResourceCache(pos);
                }
            } else {
                Pos newPos = newPosMap.get(pos.getId());
                if (pos.getCrid() == newPos.getCrid()) {
                    cachedPos.add(pos);
                }
            }
        }

        // The position is new or has changed crid: it reuses a creative that has already
        // downloaded if there is one, otherwise it waits in queueMap.
        for (Pos pos:newPosMap.values()) {
            if (!mPosMap.containsKey(pos.getId())) {
                Pos creativePos = mCreativeMap.get(pos.getCrid());
                if (creativePos != null) {
                    pos.setMimeType(creativePos.getMimeType());
                    pos.setFile(creativePos.getFile());
                    mPosMap.put(pos.getId(), pos);

                    cachedPos.add(pos);
                } else {
                    queueMap.put(pos.getId(), pos);
                }
            } else {
                Pos localPos = mPosMap.get(pos.getId());
                if (localPos.getCrid() != pos.getCrid()) {
                    Pos creativePos = mCreativeMap.get(pos.getCrid());
                    if (creativePos != null) {
                        pos.setMimeType(creativePos.getMimeType());
                        pos.setFile(creativePos.getFile());
                        mPosMap.put(pos.getId(), pos);

                        cachedPos.add(pos);
                    } else {
                        queueMap.put(pos.getId(), pos);
                    }
                }
            }
        }

        // Creatives that no new position uses are dropped, along with their files unless another
        // entry in mPosMap still uses the crid.
        for (Pos creativePos:mCreativeMap.values()) {
            if (!newCridMap.containsKey(creativePos.getCrid())) {
                mCreativeMap.remove(creativePos.getCrid());
                removePosResourceCache(creativePos);
            }
        }

        // Queues any position whose crid has no downloaded creative, an unchanged one included;
        // cridQueueMap keeps one position per crid, so each creative is fetched once while
        // queueMap lists every position waiting on it.
        for (Pos pos:newPosMap.values()) {
            if (!mCreativeMap.containsKey(pos.getCrid())) {
                if (!cridQueueMap.containsKey(pos.getCrid())) {
                    cridQueueMap.put(pos.getCrid(), pos);
                }

                if (!queueMap.containsKey(pos.getId())) {
                    queueMap.put(pos.getId(), pos);
                }
            }
        }

        setLastCachedPos(cachedPos);
        setLastDeletedPos(deletePos);

        lazyConfig.setCurrentPos(new ArrayList<>(queueMap.values()));
        lazyConfig.setDownloadPos(new ArrayList<>(cridQueueMap.values()));
        lazyConfig.setDeletePos(deletePos);
        lazyConfig.setCachedPos(cachedPos);
    }

    /**
     * Endcards that EcWebView already holds are left out of ecs, so they are not queued again; one
     * that AssetsManager lacks, its download having failed, is. Endcards are kept, files included,
     * while the new config lists them.
     */
    private void updateEndcard(List<EndCard> newEcs, LazyConfig lazyConfig) {
        List<EndCard> ecs = new ArrayList<>();
        for (EndCard ec : newEcs) {
            if (EcWebView.getInstance().getEcWeb(ec.getId()) == null) {
                ecs.add(ec);
            }
        }

        List<EndCard> queueEc = new LinkedList<>();
        List<EndCard> deleteEc = new LinkedList<>();
        List<EndCard> cacheEc = new LinkedList<>();
        // Kept endcards are checked against the full new list, not the filtered ecs, so one
        // already held by EcWebView counts as cached, not deleted.
        for (EndCard endCard:mEndCardMap.values()) {
            if (!searchFromList(endCard, newEcs)) {
                mEndCardMap.remove(endCard.getId());
                removeEndcardResourceCache(endCard);
                deleteEc.add(endCard);
            } else {
                cacheEc.add(endCard);
            }
        }

        for (EndCard endCard:ecs) {
            if (!mEndCardMap.containsKey(endCard.getId()) || AssetsManager.getInstance().getById(endCard.getId()) == null) {
                mEndCardMap.put(endCard.getId(), endCard);
                queueEc.add(endCard);
            }
        }

        lazyConfig.setDownloadEc(queueEc);
        lazyConfig.setDeleteEc(deleteEc);
        lazyConfig.setCachedEc(cacheEc);
    }

    /**
     * Looks in mPosMap for another id with the same crid; the body and "-header" cache entries for
     * the URL are deleted only when there is none.
     */
    private void removePosResourceCache(Pos pos) {
        boolean shared = false;
        for (Pos p:mPosMap.values()) {
            if (p.getId() != pos.getId() && p.getCrid() == pos.getCrid()) {
                shared = true;
                break;
            }
        }

        if (!shared) {
            Cache.deleteCacheFile(BTUtil.getApplication(), pos.getUrl(), null);
            Cache.deleteCacheFile(BTUtil.getApplication(), pos.getUrl(), "-header");
        }
    }

    private void removeEndcardResourceCache(EndCard endCard) {
        // Each endcard URL has a body and a "-header" cache entry, and both are removed.
        for (String url : endCard.getUrls()) {
            Cache.deleteCacheFile(BTUtil.getApplication(), url, null);
            Cache.deleteCacheFile(BTUtil.getApplication(), url, "-header");
        }
    }

    /**
     * True when any endcard in newEcs has curEc's id; API 24 and above use a stream filter and
     * older versions a loop, with the same result.
     */
    public boolean searchFromList(EndCard curEc, List<EndCard> newEcs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Stream<EndCard> endCardStream =  newEcs.stream().filter(new Predicate<EndCard>() {
                @Override
                public boolean test(EndCard present) {
                    return curEc.getId() == present.getId();
                }
            });
            if (endCardStream != null && endCardStream.count() > 0) {
                return true;
            }
        } else {
            for (EndCard temp:newEcs) {
                if (curEc.getId() == temp.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns early on an empty list, keeping the old snapshot; otherwise the snapshot is replaced
     * as a whole.
     */
    private synchronized void setLastCachedPos(List<Pos> pos) {
        if (pos.isEmpty()) {
            return;
        }

        List<Pos> cacheList = Collections.synchronizedList(mLastCachedPos);
        cacheList.clear();
        cacheList.addAll(pos);

        DeveloperLog.LogD("setLastCachedPos size: " + pos.size());
    }

    /**
     * Drops any earlier entry with the same id and appends pos; the loop breaks right after the
     * removal, so the iterator never advances over a changed list.
     */
    private synchronized void addCachedPos(Pos pos) {
        if (pos == null) {
            return;
        }

        List<Pos> cacheList = Collections.synchronizedList(mLastCachedPos);
        for (Pos item:cacheList) {
            if (item.getId() == pos.getId()) {
                cacheList.remove(item);
                break;
            }
        }

        cacheList.add(pos);
    }

    private synchronized void setLastDeletedPos(List<Pos> pos) {
        if (pos.isEmpty()) {
            return;
        }

        List<Pos> cacheList = Collections.synchronizedList(mLastDeletedPos);
        cacheList.clear();
        cacheList.addAll(pos);
    }

    /**
     * Returns null instead of an empty list when nothing is recorded, otherwise a new list with
     * the current entries, so callers iterate without holding this object's lock.
     */
    public synchronized List<Pos> getLastCachedPos() {
        List<Pos> cachedList = Collections.synchronizedList(mLastCachedPos);
        if (cachedList.isEmpty()) {
            return null;
        }

        List<Pos> posList = new ArrayList<>();
        synchronized (cachedList) {
            for (Pos pos : cachedList) {
                posList.add(pos);
            }
        }

        return posList;
    }

    /**
     * Same contract as getLastCachedPos, for the deleted snapshot.
     */
    public synchronized List<Pos> getLastDeletedPos() {
        List<Pos> deletedList = Collections.synchronizedList(mLastDeletedPos);
        if (deletedList.isEmpty()) {
            return null;
        }

        List<Pos> posList = new ArrayList<>();
        synchronized (deletedList) {
            for (Pos pos:deletedList) {
                posList.add(pos);
            }
        }
        return posList;
    }
}
