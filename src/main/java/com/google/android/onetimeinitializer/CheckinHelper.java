/*
 * Ensures the device has an Android id: when the network becomes available, it queries the
 * Gservices content provider and, if no id exists yet, broadcasts a checkin request to the
 * com.google.android.gms package. A found id is recorded in a private preferences file so later
 * calls skip the query.
 */
package com.google.android.onetimeinitializer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Manager class for communicating with Checkin service to trigger Android id
 * generation.
 */
public class CheckinHelper {
    private static final String TAG = "CheckinHelper";
    private static final Uri GSERVICES_CONTENT_URI =
            Uri.parse("content://com.google.android.gsf.gservices");

    static void onNetworkAvailable(Context context) {
        if (!checkAndroidId(context)) {
            sendCheckinRequest(context);
        }
    }

    /**
     * Checks whether Android id has been generated, remembering a positive
     * result in the preferences.
     */
    static boolean checkAndroidId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("oti_checkin", Context.MODE_PRIVATE);
        // Only a positive result is ever stored, so a missing flag means the provider must be
        // asked again.
        if (prefs.contains("has_androidid")) { // When checkin is observed.
            return true;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().
                    query(GSERVICES_CONTENT_URI, null, null, new String[] {"android_id"}, null);

            // The id counts as ready only when the first row's second column is non-empty; a null
            // or empty cursor yields false.
            boolean isAndroidIdReady = (c != null && c.moveToFirst()
                    && !TextUtils.isEmpty(c.getString(1)));
            if (isAndroidIdReady) {
                prefs.edit().putString("has_androidid", "1").commit();
            }
            return isAndroidIdReady;
        } catch (Exception e) {
            Log.e(TAG, "Exception when checking for android_id " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    private static void sendCheckinRequest(Context context) {
        Intent intent = new Intent("android.server.checkin.CHECKIN_NOW");
        intent.setPackage("com.google.android.gms");
        // Lets the broadcast reach manifest-registered receivers despite background execution
        // limits.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        context.sendBroadcast(intent);
        Log.v(TAG, "Sent checkin request");
    }
}
