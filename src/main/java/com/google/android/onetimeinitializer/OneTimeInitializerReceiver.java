/*
 * Handles two kinds of broadcast. A connectivity change calls CheckinHelper only when a network is
 * present. Any other action runs OneTimeInitializer on a background thread.
 */
package com.google.android.onetimeinitializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class OneTimeInitializerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v("OneTimeInitializerReceiver", "OneTimeInitializerReceiver.onReceive");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A missing extra defaults to false, so the intent is treated as connected.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                CheckinHelper.onNetworkAvailable(context);
            }
            return;
        }
        // goAsync keeps the broadcast pending off the main thread; the finally block calls finish
        // even if initialize throws.
        final PendingResult result = goAsync();

        new Thread(() -> {
            try {
                new OneTimeInitializer(context).initialize();
            } finally {
                result.finish();
            }
        }).start();
    }
}
