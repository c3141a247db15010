package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionConfigHelper {

    public interface PosConfigCallback {
        void onConfig(Config config);

        void onError(String msg);
    }

    /**
     * Asks the server under the start's url for the config of the positions ids, on the caller's
     * thread. A failed request, an error status or a body that is no config ends in onError.
     */
    public static void config(Collection<Integer> ids, PosConfigCallback callback) {
        Config config;
        try {
            JSONObject body = new JSONObject().put("pids", new JSONArray(ids));
            String url = DataCache.getInstance().getFromMem("Url", String.class) + "/lazy";
            config = new Config(new JSONObject(RequestBuilder.request(url, body)));
        } catch (Exception e) {
            callback.onError(e.toString());
            return;
        }
        callback.onConfig(config);
    }
}
