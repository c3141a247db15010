package com.talrinix.sdk.utils.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An endcard of the server's config: its page is the first of its urls.
 */
public class EndCard {

    private final int id;
    private final List<String> urls = new ArrayList<>();
    private volatile String filePath;

    public EndCard(JSONObject json) throws JSONException {
        id = json.getInt("id");
        JSONArray array = json.getJSONArray("urls");
        for (int i = 0; i < array.length(); i++) {
            urls.add(array.getString(i));
        }
    }

    public int getId() {
        return id;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * The local file URL of the page, once downloaded.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
