package com.talrinix.sdk.utils;

import android.app.Application;
import android.content.Context;

public class BTUtil {

    private static volatile Application sApplication;

    /**
     * Keeps the running application; the SDK's start calls it.
     */
    public static void setApplication(Context context) {
        sApplication = (Application) context.getApplicationContext();
    }

    public static Application getApplication() {
        return sApplication;
    }
}
