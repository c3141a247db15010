/*
 * Sends event JSON to the "/lr" path under the url stored as "Url", on the work executor. A
 * failure is only logged; it is not retried or passed back. reportSdkException wraps a message,
 * file name and method name into an "sdk_exception" event with tid "sdk". Both methods return
 * before the send happens.
 */
package com.talrinix.sdk.utils.helper;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports events to the server under the start's url.
 */
public class LrHelper {

    private static final String LOG_TAG = LrHelper.class.getSimpleName();

    /**
     * Posts the event, with the position's ids when one is given, off the main thread.
     */
    public static void report(final Pos pos, final JSONObject event) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Changes the caller's JSON in place, adding or overwriting pid, crid and ecid
                    // at its top level.
                    if (pos != null) {
                        event.put("pid", pos.getId());
                        event.put("crid", pos.getCrid());
                        event.put("ecid", pos.getEcid());
                    }
                    // Before init has stored a url, the address begins with "null", the request
                    // fails, and the failure is logged below.
                    RequestBuilder.request(DataCache.getInstance().getFromMem("Url", String.class) + "/lr", event);
                } catch (Exception e) {
                    DeveloperLog.LogE(LOG_TAG, String.format("report %s failed, %s", event, e));
                }
            }
        });
    }

    public static void reportSdkException(Pos pos, String msg, String fileName, String methodName) {
        try {
            JSONObject data = new JSONObject().put("msg", msg).put("file", fileName).put("method", methodName);
            report(pos, new JSONObject().put("event", "sdk_exception").put("tid", "sdk").put("data", data));
        } catch (JSONException e) {
            // Only the JSON building can fail here; sending errors are logged inside report.
            DeveloperLog.LogE(LOG_TAG, "reportSdkException failed, " + e);
        }
    }
}
