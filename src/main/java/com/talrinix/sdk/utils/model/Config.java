/*
 * Parses the server's JSON into four lists in the constructor. "pos" is read with getJSONArray, so
 * a config without it throws JSONException. "ecs", "lazyPos" and "retries" are read with
 * optJSONArray, so when they are absent their lists stay empty. A malformed entry throws, so a
 * Config is built complete or not at all. The getters return the live lists.
 */
package com.talrinix.sdk.utils.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's config: {"pos": [{"id", "crid", "ecid", "url"}], "ecs": [{"id", "urls"}],
 * "lazyPos": [ids], "retries": [seconds]}. Only "pos" is required.
 */
public class Config {

    private final List<Pos> pos = new ArrayList<>();
    private final List<EndCard> ecs = new ArrayList<>();
    private final List<Integer> lazyPos = new ArrayList<>();
    private final List<Integer> retries = new ArrayList<>();

    public Config(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("pos");
        for (int i = 0; i < array.length(); i++) {
            pos.add(new Pos(array.getJSONObject(i)));
        }
        array = json.optJSONArray("ecs");
        // The null check in the loop condition makes a missing array run zero times.
        for (int i = 0; array != null && i < array.length(); i++) {
            ecs.add(new EndCard(array.getJSONObject(i)));
        }
        readInts(json.optJSONArray("lazyPos"), lazyPos);
        readInts(json.optJSONArray("retries"), retries);
    }

    private static void readInts(JSONArray array, List<Integer> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            // Throws JSONException for an entry that cannot be read as an int.
            into.add(array.getInt(i));
        }
    }

    public List<Pos> getPos() {
        return pos;
    }

    public List<EndCard> getEcs() {
        return ecs;
    }

    public List<Integer> getLazyPos() {
        return lazyPos;
    }

    public List<Integer> getRetries() {
        return retries;
    }
}
