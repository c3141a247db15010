/*
 * A Unity player activity, built on its messaging base activity, that tags intents which carry
 * extras with how they arrived. A launch intent gets type "3" in onCreate, and a new intent
 * delivered to a running instance gets "2". parseExtras turns the title, body and imgUri values of
 * a bundle into a JSON string.
 */
package com.talrinix.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.talrinix.sdk.utils.DeveloperLog;
import com.google.firebase.MessagingUnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BTUnityActivity extends MessagingUnityPlayerActivity {

    private final static String LOG_TAG = BTUnityActivity.class.getSimpleName();

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // The tag is added before super.onNewIntent, so the base activity receives the tagged
            // intent.
            intent.putExtra("type", "2");
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only intents with extras are tagged, and the tag is added after the base onCreate has
        // run.
        if (getIntent() != null && getIntent().getExtras() != null) {
            getIntent().putExtra("type", "3");
        }
    }

    private String parseExtras(Bundle bundle, int type) {
        // parseExtras returns null when none of the three keys is present. For example, a bundle
        // holding only title "Hi" with type 2 gives {"type":2,"title":"Hi"}.
        if (!bundle.containsKey("title")
                && !bundle.containsKey("body")
                && !bundle.containsKey("imgUri")) {
            DeveloperLog.LogD(LOG_TAG, "title、body and imageUrl are empty");
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);

            if (bundle.containsKey("title")) {
                object.put("title", bundle.getString("title"));
            }
            if (bundle.containsKey("body")) {
                object.put("body", bundle.getString("body"));
            }
            if (bundle.containsKey("imgUri")) {
                object.put("imgUri", bundle.getString("imgUri"));
            }
            return object.toString();
        } catch (JSONException e) {
            DeveloperLog.LogD(LOG_TAG, String.format("parseExtras exception, %s", e.getLocalizedMessage()));
        }
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text. Float.parseFloat
     * below throws NullPointerException on null.
     */
    private Integer strToInteger(String value) { return Integer.parseInt(value); }

    private Float strToFloat(String value) { return Float.parseFloat(value); }
}
