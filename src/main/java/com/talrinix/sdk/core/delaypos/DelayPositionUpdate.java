/*
 * Loads lazily configured ad positions after startup and announces them to every web view through
 * a "wv.posReady" script. update() fetches config for the lazy position ids, and the download
 * cache splits it into deleted, already cached and to-be-downloaded positions; end cards and
 * creatives are then downloaded, and their callbacks funnel into onDownloaded. A single shared
 * instance holds the state of the current run: the updating flag that stops overlapping runs, the
 * end card result, and per-position results keyed by id. A position is announced as ready only
 * when its creative and the end card step both succeed.
 */
package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.DelayPositionStatusListener;
import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.OnResDownload;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.helper.PositionConfigHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.web.EcWebView;
import com.talrinix.sdk.web.WvManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayPositionUpdate {

    /**
     * UNKNOEW marks a download still in flight; onDownloaded treats any such entry as not
     * finished.
     */
    enum DownloadResult {
        UNKNOEW,
        SUCCESS,
        FAIL
    }

    private final static String LOG_TAG = DelayPositionUpdate.class.getSimpleName();

    private DelayPositionStatusListener.PositionUpdateListener mListener;

    /**
     * Built once from the cached Config's positions in update(), keyed by position id; it stays
     * null when the config lists no non-null positions, so a later update() tries again.
     */
    private Map<Integer, Pos> initPosMap;
    /**
     * Set on entry to update() and cleared on each path that ends a run: no lazy positions,
     * nothing to download, a config error, or every position result resolved.
     */
    private AtomicBoolean updating;
    private AtomicReference<DownloadResult> ecDownloadResult;
    /**
     * Reset at the start of each download run and seeded with one entry per current position, so
     * the run stays open while any entry is UNKNOEW.
     */
    private Map<Integer, DownloadResult> posDownloadResult;
    /**
     * Lets onDownloaded turn a finished position id back into its Pos for onReady.
     */
    private Map<Integer, Pos> posMap;

    /**
     * Sent as the "states" value of the posReady message: kNew for positions to add, kDelete for
     * positions to remove.
     */
    private static final String kNew = "new";
    private static final String kDelete = "delete";

    /**
     * Class initialization of this holder creates INSTANCE exactly once, on the first
     * getInstance() call.
     */
    private static final class DelayPositionUpdateHolder {
        private static final DelayPositionUpdate INSTANCE = new DelayPositionUpdate();
    }

    private DelayPositionUpdate() {
        updating = new AtomicBoolean(false);
        ecDownloadResult = new AtomicReference<>();
        posDownloadResult = new ConcurrentHashMap<>();
        posMap = new ConcurrentHashMap<>();
    }

    public static DelayPositionUpdate getInstance() {
        return DelayPositionUpdateHolder.INSTANCE;
    }

    public void setListener(final DelayPositionStatusListener.PositionUpdateListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Replays the last cached state to the web views, posting deletions before additions.
     */
    public void checkPosition(int posId) {
        List<Pos> cachedPoses = DelayPositionDownloadCache.getInstance().getLastCachedPos();
        List<Pos> deletedPoses = DelayPositionDownloadCache.getInstance().getLastDeletedPos();

        if (deletedPoses != null && !deletedPoses.isEmpty()) {
            onPosDelete(deletedPoses);
        }

        if (cachedPoses != null && !cachedPoses.isEmpty()) {
            onPosCached(cachedPoses);
        }
    }

    public void update() {
        // getAndSet returns the previous value, so a second call while a run is in progress
        // returns at once.
        if (updating.getAndSet(true)) {
            return;
        }

        if (initPosMap == null) {
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            List<Pos> posArray = config.getPos();
            if (posArray != null && !posArray.isEmpty()) {
                initPosMap = new ConcurrentHashMap<>();

                for (Pos pos : posArray) {
                    if (pos != null) {
                        initPosMap.put(pos.getId(), pos);
                    }
                }

                // All entries were null, so reset the map to null and let the next update()
                // rebuild it.
                if (initPosMap.isEmpty()) {
                    initPosMap = null;
                }
            }
        }

        // The config request runs on the background executor; the updating flag stays set until
        // one of the callbacks below clears it.
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Config config = DataCache.getInstance().getFromMem("Config", Config.class);
                Collection<Integer> posArray = config.getLazyPos();
                // No lazy position ids means there is nothing to request, so the run ends here.
                if (posArray != null && !posArray.isEmpty()) {
                    updateLazyPosConfig(posArray);
                } else {
                    updating.set(false);
                }
            }
        });
    }

    private void updateLazyPosConfig(Collection<Integer> posArray) {
        PositionConfigHelper.config(posArray, new PositionConfigHelper.PosConfigCallback() {
            @Override
            public void onConfig(Config config) {
                // The cache compares the new config with what it holds and returns the positions
                // to delete, the ones already cached and the creatives and end cards that still
                // need downloading.
                LazyConfig lazyConfig = DelayPositionDownloadCache.getInstance().update(config);
                if (!lazyConfig.getDeletePos().isEmpty()) {
                    onPosDelete(lazyConfig.getDeletePos());
                }

                if (!lazyConfig.getCachedPos().isEmpty()) {
                    onPosCached(lazyConfig.getCachedPos());
                }

                // Deletions and cached positions have already been posted above, so with no
                // downloads left the run is complete.
                if (lazyConfig.getDownloadPos().isEmpty() && lazyConfig.getDownloadEc().isEmpty()) {
                    // nothing left to download, update finish
                    updating.set(false);

                    DeveloperLog.LogD(LOG_TAG, "no position or endcard should be update");
                    return;
                }

                // start download EndCard and Creative
                updatePosition(lazyConfig, config.getRetries());
            }

            @Override
            public void onError(String msg) {
                // Clearing the flag lets a later update() retry the request.
                updating.set(false);
                LrHelper.reportSdkException(null, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                DeveloperLog.LogE(LOG_TAG, "lazy config request error, " + msg);
            }
        });
    }

    private void updatePosition(LazyConfig lazyConfig, List<Integer> retries) {
        // Every result is reset before any download starts, so a fast callback sees all positions
        // as pending instead of an empty map that would look finished.
        ecDownloadResult.set(DownloadResult.UNKNOEW);
        posMap.clear();
        for (Pos pos:lazyConfig.getCurrentPos()) {
            posMap.put(pos.getId(), pos);
        }
        posDownloadResult.clear();
        for (Pos pos:lazyConfig.getCurrentPos()) {
            posDownloadResult.put(pos.getId(), DownloadResult.UNKNOEW);
        }

        // With no end cards to fetch the end card step counts as successful, so the position
        // results alone decide readiness.
        if (!lazyConfig.getDownloadEc().isEmpty()) {
            downloadEndcard(lazyConfig.getDownloadEc(), retries);
        } else {
            ecDownloadResult.set(DownloadResult.SUCCESS);
        }

        // One download per distinct creative; the callbacks may arrive in any order and each one
        // calls onDownloaded.
        for (Pos pos:lazyConfig.getDownloadPos()) {
            downloadPosition(lazyConfig.getCurrentPos(), pos, retries);
        }
    }

    private void downloadEndcard(List<EndCard> endCardList, List<Integer> retries) {
        DeveloperLog.LogD(LOG_TAG, "download endcard start");
        AssetsManager.getInstance().download(endCardList, retries, new OnResDownload() {
            @Override
            public void onDownLoadResult(boolean status, int posId) {
                // download ec end and trigger pos ready
                if (status) {
                    // On success the end card web view is initialized before the result becomes
                    // SUCCESS, so positions wait until onFinish. On failure it becomes FAIL, and
                    // no position is announced in this run, but the flag still clears once all
                    // positions resolve.
                    EcWebView.getInstance().init(BTUtil.getApplication(), new EcWebView.InitCallBack() {
                        @Override
                        public void onFinish() {
                            ecDownloadResult.set(DownloadResult.SUCCESS);
                            onDownloaded();
                        }
                    });
                } else {
                    ecDownloadResult.set(DownloadResult.FAIL);
                    onDownloaded();
                }

                DeveloperLog.LogD(LOG_TAG, "download endcard end");
            }
        });
    }

    private void downloadPosition(List<Pos> posArray, final Pos pos, List<Integer> retries) {
        DeveloperLog.LogD(LOG_TAG, String.format("download position[%d] start", pos.getId()));
        PosManager.getInstance().download(pos, retries, new OnResDownload() {
            @Override
            public void onDownLoadResult(boolean status, int posId) {
                if (status) {
                    DelayPositionDownloadCache.getInstance().updateCreative(pos);
                    // A downloaded creative is shared by every current position with the same
                    // crid: if positions 5 and 7 both have crid 42, one download copies the mime
                    // type and file to both, stores them and marks both SUCCESS.
                    for (Pos p:posArray) {
                        if (pos.getCrid() == p.getCrid()) {
                            p.setMimeType(pos.getMimeType());
                            p.setFile(pos.getFile());
                            DelayPositionDownloadCache.getInstance().updatePos(p);
                            posDownloadResult.put(p.getId(), DownloadResult.SUCCESS);
                        }
                    }
                } else {
                    // every position sharing this creative failed as well
                    for (Pos p:posArray) {
                        if (pos.getCrid() == p.getCrid()) {
                            posDownloadResult.put(p.getId(), DownloadResult.FAIL);
                        }
                    }
                    // Marks the downloaded position itself as FAIL even when no current position
                    // matched its crid.
                    posDownloadResult.put(pos.getId(), DownloadResult.FAIL);
                }

                onDownloaded();
                DeveloperLog.LogD(LOG_TAG, String.format("download position[%d] end", pos.getId()));
            }
        });
    }

    private void onDownloaded() {
        // Positions cannot be announced while the end card is pending; the end card callback calls
        // this method again when it resolves.
        if (ecDownloadResult.get() == DownloadResult.UNKNOEW) {
            return;
        }

        boolean posDownloadFinished = true;
        // Each call rescans every entry, announcing positions whose creative succeeded when the
        // end card step also succeeded.
        for (Map.Entry<Integer, DownloadResult> entry:posDownloadResult.entrySet()) {
            if (entry.getValue() == DownloadResult.UNKNOEW) {
                posDownloadFinished = false;
            } else {
                // trigger lazy position ready
                if (entry.getValue() == DownloadResult.SUCCESS && ecDownloadResult.get() == DownloadResult.SUCCESS) {
                    onReady(posMap.get(entry.getKey()));
                }
            }
        }

        // The run ends once no entry is UNKNOEW, whether the positions succeeded or failed.
        if (posDownloadFinished) {
            // all cache file are downloaded, update finish
            updating.set(false);
        }
    }

    /**
     * pos is null when posMap has no entry for the id; otherwise the position is posted as "new"
     * to all web views and then passed to the listener.
     */
    private void onReady(Pos pos) {
        if (pos == null) {
            return;
        }

        postPosReadyMessage(Arrays.asList(pos), kNew);
        if (mListener != null) {
            mListener.onReady(pos.getId());
        }
    }

    private void onPosDelete(List<Pos> posArray) {
        if (posArray.isEmpty()) {
            return;
        }

        postPosReadyMessage(posArray, kDelete);
    }

    private void onPosCached(List<Pos> posArray) {
        if (posArray.isEmpty()) {
            return;
        }

        postPosReadyMessage(posArray, kNew);
    }

    /**
     * The script is null when building the JSON threw; in that case nothing is posted.
     */
    private void postPosReadyMessage(List<Pos> posArray, String states) {
        final String script = buildPosReadyMessage(posArray, "wv.posReady", states);
        if (script != null) {
            postPosReadyMessage(script);
        }
    }

    private void postPosReadyMessage(final String script) {
        WvManager.getInstance().postMessageToAllWv(script);
    }

    /**
     * Wraps one position in a list and builds the same message as the list form, reporting
     * failures against that position.
     */
    private String buildPosReadyMessage(Pos pos, String type, String states) {
        try {
            JSONObject result = new JSONObject();
            result.put("type", type);
            result.put("srcType", "sdk");
            result.put("states", states);

            List<Pos> posArray = new ArrayList<>();
            posArray.add(pos);
            JSONArray posJson = buildLazyPosJson(posArray);

            result.put("pos", posJson);

            return WebViewUtils.buildScript(result);
        } catch (Exception e) {
            LrHelper.reportSdkException(pos, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        return null;
    }

    /**
     * Message shape: type, srcType "sdk", states and a "pos" array; any exception is reported as
     * an SDK exception and null is returned.
     */
    private String buildPosReadyMessage(List<Pos> posArray, String type, String states) {
        try {
            JSONObject result = new JSONObject();
            result.put("type", type);
            result.put("srcType", "sdk");
            result.put("states", states);

            JSONArray pos = buildLazyPosJson(posArray);

            result.put("pos", pos);

            return WebViewUtils.buildScript(result);
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        return null;
    }

    /**
     * 设置json格式
     */
    private JSONArray buildLazyPosJson(List<Pos> posArray) throws Exception {

        // One JSON entry per position, in list order; an exception from the builder propagates to
        // the message builders, which catch it.
        JSONArray positions = new JSONArray();
        for (Pos pos : posArray) {
            positions.put(RequestBuilder.buildLazyPositionJson(pos));
        }

        return positions;
    }

    /**
     * Sends one report per position, in list order.
     */
    private void reportEvent(final String event, final List<Pos> posArray) {
        for (Pos pos:posArray) {
            reportEvent(event, pos);
        }
    }

    /**
     * Each report carries tid "sdk" and the event name; a JSON failure is reported as an SDK
     * exception for that position.
     */
    private void reportEvent(final String event, Pos pos) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("tid", "sdk");
            extra.put("event", event);
            LrHelper.report(pos, extra);
        } catch (JSONException e) {
            LrHelper.reportSdkException(pos, e.getLocalizedMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }
}
