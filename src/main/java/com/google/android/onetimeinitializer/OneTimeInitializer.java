/*
 * Runs a setup step once per OS build. When the build ID stored in the private "oti" preferences
 * differs from Build.ID, it broadcasts ONE_TIME_INITIALIZED with an incremented "run_count", may
 * disable the dmagent package, and then records the current build ID. The build ID is written
 * last, so if a run stops before that point, the whole sequence repeats on the next call.
 */
package com.google.android.onetimeinitializer;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class OneTimeInitializer {

    private static final ComponentName mDmAgentComponentName = new ComponentName(
            "com.google.android.apps.enterprise.dmagent",
            "com.google.android.apps.enterprise.dmagent.DeviceAdminReceiver");

    private final Intent mIntentOneTimeInitialized = new Intent(
            "com.google.android.onetimeinitializer.ONE_TIME_INITIALIZED");

    private SharedPreferences mPreferences;
    private Context mContext;

    OneTimeInitializer(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences("oti", Context.MODE_PRIVATE);
    }

    void initialize() {
        Log.v("OneTimeInitializer", "OneTimeInitializer.initialize");

        if (!hasRunForThisOsVersion()) {
            broadcastAndIncrement();

            disableDevicePolicy();

            setHasRunForThisOsVersion();
        } else {
            Log.v("OneTimeInitializer", "Already run, doing nothing.");
        }
    }

    private void broadcastAndIncrement() {
        // A missing count defaults to -1, so the first broadcast carries 0; a stored 2 makes the
        // next broadcast carry 3.
        int run_count = mPreferences.getInt("run_count", -1);
        run_count++;

        mIntentOneTimeInitialized.putExtra("run_count", run_count);
        // commit() writes synchronously, so the new count is stored before any receiver sees the
        // broadcast.
        mPreferences.edit().putInt("run_count", run_count).commit();

        mContext.sendBroadcast(mIntentOneTimeInitialized);
    }

    private boolean hasRunForThisOsVersion() {
        // Any change of build ID, such as after an OS update, makes this false and reruns
        // initialization.
        return Build.ID.equals(
                mPreferences.getString("one_time_completed_os_ver", ""));
    }

    private void setHasRunForThisOsVersion() {
        mPreferences.edit().putString("one_time_completed_os_ver",
                Build.ID).commit();
    }

    private void disableDevicePolicy() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                mContext.getSystemService(
                        Context.DEVICE_POLICY_SERVICE);

        // Assumes the package is installed; only a NameNotFoundException from the lookup clears
        // this.
        boolean containsDmAgent = true;
        try {
            mContext.getPackageManager().getApplicationInfo(
                    "com.google.android.apps.enterprise.dmagent", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            containsDmAgent = false;
        }

        if (containsDmAgent) {

            // see if DMAgent is the device owner
            boolean isOwner = false;
            // This is null when the device has no device owner; the null check below leaves
            // isOwner false in that case.
            final ComponentName owner = devicePolicyManager
                    .getDeviceOwnerComponentOnCallingUser();
            if (owner != null) {
                isOwner = "com.google.android.apps.enterprise.dmagent".equals(owner
                        .getPackageName());
            }
            // see if DMAgent is an active device admin
            boolean isAdmin = devicePolicyManager.isAdminActive(mDmAgentComponentName);

            Log.v("OneTimeInitializer",
                    "Device Policy is owner: " + isOwner + ", is admin:" + isAdmin);

            // The package is disabled only if it is neither the device owner nor an active admin.
            // DISABLED_UNTIL_USED lets it be re-enabled later when it is used.
            if (!isOwner && !isAdmin) {
                Log.v("OneTimeInitializer", "Disabling Device Policy, as it is not in use.");
                mContext.getPackageManager().setApplicationEnabledSetting(
                        "com.google.android.apps.enterprise.dmagent",
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, 0);
            }
        } else {
            Log.v("OneTimeInitializer", "Device Policy is not installed, doing nothing.");
        }
    }
}
