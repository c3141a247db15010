package com.talrinix.sdk.utils.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad position of the server's config. Its mime type and file are set once its creative is
 * downloaded: the page's text for text/html, the unpacked page's file URL for application/zip.
 */
public class Pos {

    private final int id;
    private final int crid;
    private final int ecid;
    private final String url;
    private volatile String mimeType;
    private volatile String file;

    public Pos(JSONObject json) throws JSONException {
        id = json.getInt("id");
        crid = json.getInt("crid");
        ecid = json.optInt("ecid");
        url = json.getString("url");
    }

    public int getId() {
        return id;
    }

    public int getCrid() {
        return crid;
    }

    public int getEcid() {
        return ecid;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
