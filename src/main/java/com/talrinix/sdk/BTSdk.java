package com.talrinix.sdk;

import android.content.Context;

import com.talrinix.sdk.utils.BTTimerExecutor;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.RequestBuilder;

import org.json.JSONObject;

/**
 * The SDK's start.
 */
public class BTSdk {

    /**
     * Off the main thread, fetches the main config from the server at url, keeps it, then refreshes
     * the lazy positions every period seconds (0 for the default). The lazy config request
     * ("/lazy") and the event reports ("/lr") go to paths under url.
     */
    public static void init(Context context, final String url, final long period) {
        BTUtil.setApplication(context);
        DataCache.getInstance().putToMem("Url", url);
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Config config = new Config(new JSONObject(RequestBuilder.request(url, null)));
                    DataCache.getInstance().putToMem("Config", config);
                } catch (Exception e) {
                    LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                    return;
                }
                BTTimerExecutor.getInstance().start(period, System.currentTimeMillis() / 1000);
            }
        });
    }
}
