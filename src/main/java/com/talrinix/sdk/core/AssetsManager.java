package com.talrinix.sdk.core;

import android.content.Context;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.EndCard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloaded endcards, by ec id.
 */
public class AssetsManager {

    private final Map<Integer, EndCard> mEcs = new ConcurrentHashMap<>();

    public static AssetsManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Downloads every url of each endcard into the cache, off the caller's thread. An endcard whose
     * urls all arrived is kept, its page being its first url's copy. Calls back once, with true
     * only when every endcard arrived.
     */
    public void download(final List<EndCard> endCards, final List<Integer> retries, final OnResDownload callback) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = BTUtil.getApplication();
                boolean allArrived = true;
                for (EndCard endCard : endCards) {
                    boolean arrived = true;
                    for (String url : endCard.getUrls()) {
                        arrived &= Cache.download(context, url, retries) != null;
                    }
                    if (arrived) {
                        endCard.setFilePath("file://" + Cache.getCacheFile(context, endCard.getUrls().get(0), null).getAbsolutePath());
                        mEcs.put(endCard.getId(), endCard);
                    }
                    allArrived &= arrived;
                }
                callback.onDownLoadResult(allArrived, 0);
            }
        });
    }

    public Map<Integer, EndCard> getEc() {
        return mEcs;
    }

    public EndCard getById(int ecId) {
        return mEcs.get(ecId);
    }

    private static final class Holder {
        private static final AssetsManager INSTANCE = new AssetsManager();
    }
}
