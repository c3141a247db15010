package com.talrinix.sdk.utils.request;

import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.Pos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds what the SDK sends: requests to the server and the positions' JSON for the pages.
 */
public class RequestBuilder {

    public static JSONObject buildLazyPositionJson(Pos pos) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", pos.getId());
        json.put("crid", pos.getCrid());
        json.put("ecid", pos.getEcid());
        json.put("url", pos.getUrl());
        json.put("mimeType", pos.getMimeType());
        return json;
    }

    /**
     * Opens url, posting body as JSON when there is one. An error status throws.
     */
    public static HttpURLConnection connect(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new IOException(String.format("%s answered %d", url, status));
        }
        return connection;
    }

    /**
     * The text that the server answers to connect(url, body).
     */
    public static String request(String url, JSONObject body) throws IOException {
        return Cache.readText(connect(url, body).getInputStream());
    }
}
