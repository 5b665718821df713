/*
 * Drives the initializer through the broadcasts the platform sends: an ordered BOOT_COMPLETED and
 * connectivity changes. Each test then checks what was broadcast, the build id saved in
 * preferences, or the enabled setting of the device-management agent package. Boot tests expect
 * one initialized broadcast per Build.ID. They also expect the agent to be set disabled-until-used
 * unless it is device owner or an active admin. Network tests register the gservices provider at
 * chosen moments and count checkin requests. The static helpers are shared with
 * OneTimeServiceTest.
 */
package com.google.android.onetimeinitializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Broadcasts sent as Android sends them, reaching the receiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCallingUserDevicePolicyManager.class)
public class OneTimeInitializerReceiverTest {
    static final String INITIALIZED = "com.google.android.onetimeinitializer.ONE_TIME_INITIALIZED";
    static final String CHECKIN = "android.server.checkin.CHECKIN_NOW";
    static final String DM_AGENT = "com.google.android.apps.enterprise.dmagent";
    static final ComponentName DM_AGENT_ADMIN =
            new ComponentName(DM_AGENT, DM_AGENT + ".DeviceAdminReceiver");

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends an ordered broadcast, as Android sends BOOT_COMPLETED, and waits for it to end. */
    private void boot() throws InterruptedException {
        // The final receiver of an ordered broadcast runs after every other receiver, so a count
        // of zero means the manifest receiver has finished too.
        CountDownLatch done = new CountDownLatch(1);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        done.countDown();
                    }
                }, null, 0, null, null);
        // Idles the main looper at most 1000 times, sleeping 10 ms in between, about 10 s in all.
        // The sleeps give work on other threads time to post back before the next idle; if the
        // broadcast never ends, the assertion fails.
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("boot broadcast finished", 0, done.getCount());
    }

    /**
     * A plain broadcast needs no latch: one idle of the main looper delivers it to the receiver
     * before this returns.
     */
    private void networkEvent(boolean noConnectivity) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps every broadcast the shadow application has recorded with this action, in send order,
     * so index 0 is the earliest. The list grows across calls within one test.
     */
    static List<Intent> sent(Application app, String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    /**
     * The package gets no enabled setting here, so getApplicationEnabledSetting reads
     * COMPONENT_ENABLED_STATE_DEFAULT, which the leave-alone tests expect after boot.
     */
    static void installDmAgent(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = DM_AGENT;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static DevicePolicyManager devicePolicy(Application app) {
        return app.getSystemService(DevicePolicyManager.class);
    }

    private int dmAgentSetting() {
        return app.getPackageManager().getApplicationEnabledSetting(DM_AGENT);
    }

    @Test
    public void bootInitializesOncePerBuild() throws InterruptedException {
        boot();
        List<Intent> initialized = sent(app, INITIALIZED);
        assertEquals(1, initialized.size());
        assertEquals(0, initialized.get(0).getIntExtra("run_count", -1));

        // Trace: the first boot sent one broadcast with run_count 0; a second boot on the same
        // Build.ID adds none, so the count stays 1.
        boot();
        assertEquals(1, sent(app, INITIALIZED).size());

        // Changing Build.ID makes the next boot run again: a second broadcast whose run_count is
        // 1.
        ShadowBuild.setId("NEXT.BUILD");
        boot();
        initialized = sent(app, INITIALIZED);
        assertEquals(2, initialized.size());
        assertEquals(1, initialized.get(1).getIntExtra("run_count", -1));
    }

    @Test
    public void bootDisablesUnusedDevicePolicy() throws InterruptedException {
        installDmAgent(app);
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, dmAgentSetting());
    }

    @Test
    public void bootLeavesDevicePolicyOwnerAlone() throws InterruptedException {
        installDmAgent(app);
        shadowOf(devicePolicy(app)).setDeviceOwner(DM_AGENT_ADMIN);
        // Robolectric makes the owner an active admin too: leave it owner only.
        devicePolicy(app).removeActiveAdmin(DM_AGENT_ADMIN);
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, dmAgentSetting());
    }

    @Test
    public void bootLeavesActiveDevicePolicyAdminAlone() throws InterruptedException {
        installDmAgent(app);
        shadowOf(devicePolicy(app)).setActiveAdmin(DM_AGENT_ADMIN);
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, dmAgentSetting());
    }

    @Test
    public void bootWithoutDevicePolicyStillInitializes() throws InterruptedException {
        boot();
        assertEquals(1, sent(app, INITIALIZED).size());
        // With no agent installed the run still completes and records the current Build.ID under
        // this key in the "oti" preferences.
        assertEquals(Build.ID, app.getSharedPreferences("oti", Context.MODE_PRIVATE)
                .getString("one_time_completed_os_ver", null));
    }

    /**
     * Until this runs, the content resolver has no provider for the gservices authority, so a
     * network event before it hits the missing-provider case.
     */
    private GservicesProvider gservices() {
        return Robolectric.setupContentProvider(GservicesProvider.class,
                "com.google.android.gsf.gservices");
    }

    /**
     * Inserting the same key again replaces its value in the provider's map, and query then
     * answers with the latest value.
     */
    private void storeAndroidId(String value) {
        ContentValues values = new ContentValues();
        values.put("key", "android_id");
        values.put("value", value);
        app.getContentResolver().insert(
                Uri.parse("content://com.google.android.gsf.gservices"), values);
    }

    @Test
    public void networkAskForCheckinWhileAndroidIdIsMissing() {
        networkEvent(false);
        gservices();
        networkEvent(false);
        storeAndroidId("");
        networkEvent(false);

        List<Intent> checkins = sent(app, CHECKIN);
        assertEquals(3, checkins.size());
        assertEquals("com.google.android.gms", checkins.get(2).getPackage());
        assertTrue(sent(app, INITIALIZED).isEmpty());
    }

    @Test
    public void networkSendsNothingOnceAndroidIdIsSeen() {
        // After the value stored at 167 has been read, a later event sends no checkin, even once
        // that value is replaced at 169.
        gservices();
        storeAndroidId("3f2a");
        networkEvent(false);
        storeAndroidId("");
        networkEvent(false);
        assertTrue(sent(app, CHECKIN).isEmpty());
    }

    @Test
    public void noConnectivitySendsNothing() {
        // With EXTRA_NO_CONNECTIVITY true, the receiver sends neither a checkin nor the
        // initialized broadcast.
        networkEvent(true);
        assertTrue(sent(app, CHECKIN).isEmpty());
        assertTrue(sent(app, INITIALIZED).isEmpty());
    }
}
