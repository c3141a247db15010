package com.talrinix.sdk.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's memory cache: the start keeps the server's url under "Url" and the main config under
 * "Config".
 */
public class DataCache {

    private final Map<String, Object> mMem = new ConcurrentHashMap<>();

    public static DataCache getInstance() {
        return Holder.INSTANCE;
    }

    public void putToMem(String key, Object value) {
        mMem.put(key, value);
    }

    public <T> T getFromMem(String key, Class<T> type) {
        return type.cast(mMem.get(key));
    }

    private static final class Holder {
        private static final DataCache INSTANCE = new DataCache();
    }
}
