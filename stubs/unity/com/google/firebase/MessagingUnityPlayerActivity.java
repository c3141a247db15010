/*
 * Stand-in for the Unity player activity of Firebase's Unity messaging plug-in, which comes with
 * Unity and that plug-in and which no registry serves. It is a plain Activity; as the real one does,
 * it makes a new intent the activity's intent, so that the game sees it.
 */
package com.google.firebase;

import android.app.Activity;
import android.content.Intent;

public class MessagingUnityPlayerActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
