/*
 * Runs once per start of the service and, on a build not yet recorded, announces the run, then may
 * switch off the Device Policy app. onCreate opens the "oti" preferences that every helper shares.
 * onHandleIntent reads the recorded build ID, runs the broadcast step and then the Device Policy
 * step, and records the current build last.
 */
package com.google.android.onetimeinitializer;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 *
 * OneTimeService runs its work once per OS build.
 * The SharedPreference entry "one_time_completed_os_ver" holds the Build.ID
 * of the last completed run; if it matches the current build nothing is done.
 * Otherwise it broadcasts ONE_TIME_INITIALIZED with an incremented run count
 * and disables Google Device Policy when it is not in use.
 *
 */
public class OneTimeService extends IntentService {
    /**
     * One Intent serves every run, and putExtra replaces the previous "run_count" value each time.
     */
    private final Intent mIntentOneTimeInitialized =
        new Intent("com.google.android.onetimeinitializer.ONE_TIME_INITIALIZED");

    // Google Device Policy internal.
    private static final ComponentName mDmAgentComponentName = new ComponentName(
            "com.google.android.apps.enterprise.dmagent",
            "com.google.android.apps.enterprise.dmagent.DeviceAdminReceiver");

    private SharedPreferences mPreferences;

    public OneTimeService() {
        super("OneTimeInitializer Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened here so the preferences exist before any onHandleIntent call reads them.
        mPreferences = getSharedPreferences("oti", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("OneTimeService", "OneTimeService.onHandleIntent");

        if (!hasRunForThisOsVersion()) {
            broadcastAndIncrement();
            disableDevicePolicy();

            // Written only after both steps finish. If the process dies earlier, the next start
            // repeats them, so the run count grows again.
            setHasRunForThisOsVersion();
        } else {
            Log.v("OneTimeService", "Already run, doing nothing.");
        }
    }

    private void broadcastAndIncrement() {
        // With no stored count the default -1 gives 0 for the first run. A stored 2 gives 3.
        int runCount = mPreferences.getInt("run_count", -1) + 1;
        mIntentOneTimeInitialized.putExtra("run_count", runCount);
        // commit writes synchronously, so the new count is saved before the broadcast goes out.
        mPreferences.edit().putInt("run_count", runCount).commit();
        sendBroadcast(mIntentOneTimeInitialized);
    }

    private boolean hasRunForThisOsVersion() {
        String completedVer =
                mPreferences.getString("one_time_completed_os_ver", "");

        // A missing entry yields the default, which is then compared with Build.ID.
        return Build.ID.equals(completedVer);
    }

    private void setHasRunForThisOsVersion() {
        mPreferences.edit().putString("one_time_completed_os_ver", Build.ID).commit();
    }

    private void disableDevicePolicy() {
        DevicePolicyManager dpm = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean installed = true;
        // getApplicationInfo throws NameNotFoundException when the package is absent. That
        // exception is the only thing that clears the flag.
        try {
            this.getPackageManager().getApplicationInfo(
                    "com.google.android.apps.enterprise.dmagent", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        if (installed) {
            boolean isOwner = "com.google.android.apps.enterprise.dmagent"
                    .equals(dpm.getDeviceOwner());
            boolean isAdmin = dpm.isAdminActive(mDmAgentComponentName);
            Log.v("OneTimeService",
                    "Device Policy is owner: " + isOwner + ", is admin:" + isAdmin);

            // Device Policy stays enabled if it is the device owner or an active admin.
            if (!isOwner && !isAdmin) {
                Log.v("OneTimeService", "Disabling Device Policy, as it is not in use.");
                // DISABLED_UNTIL_USED is set with no flags.
                this.getPackageManager().setApplicationEnabledSetting(
                        "com.google.android.apps.enterprise.dmagent",
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, 0);
            }
        } else {
            Log.v("OneTimeService", "Device Policy is not installed, doing nothing.");
        }
    }
}
