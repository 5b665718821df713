/*
 * Starts OneTimeService the way the platform does and checks the same outcomes as the boot tests.
 * A first start broadcasts initialized with run_count 0 and sets the agent disabled-until-used; a
 * second start broadcasts nothing more. An agent that is device owner keeps its default setting.
 * The tests rely on the static helpers and constants of OneTimeInitializerReceiverTest.
 */
package com.google.android.onetimeinitializer;

import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.DM_AGENT;
import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.DM_AGENT_ADMIN;
import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.INITIALIZED;
import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.devicePolicy;
import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.installDmAgent;
import static com.google.android.onetimeinitializer.OneTimeInitializerReceiverTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service is started as Android starts it: created, then handed the intent. */
@RunWith(RobolectricTestRunner.class)
public class OneTimeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void start() throws InterruptedException {
        Intent intent = new Intent(app, OneTimeService.class);
        // create() must come before startCommand(), since IntentService builds its worker thread
        // in onCreate. The arguments are flags 0 and start id 1.
        OneTimeService service = Robolectric.buildService(OneTimeService.class, intent)
                .create().startCommand(0, 1).get();
        // IntentService hands the intent to its own thread and stops itself when it is done.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            // Polls at most 1000 times at 10 ms each, about 10 s, before the assertion fails.
            Thread.sleep(10);
        }
        assertTrue("service finished", shadowOf(service).isStoppedBySelf());
    }

    private int dmAgentSetting() {
        return app.getPackageManager().getApplicationEnabledSetting(DM_AGENT);
    }

    @Test
    public void firstStartBroadcastsAndDisablesUnusedDevicePolicy() throws InterruptedException {
        installDmAgent(app);
        start();
        assertEquals(0, sent(app, INITIALIZED).get(0).getIntExtra("run_count", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, dmAgentSetting());

        // A second start on the same Build.ID sends no further broadcast, so the list still holds
        // just the one from the first start.
        start();
        assertEquals(1, sent(app, INITIALIZED).size());
    }

    @Test
    public void startLeavesDevicePolicyOwnerAlone() throws InterruptedException {
        installDmAgent(app);
        shadowOf(devicePolicy(app)).setDeviceOwner(DM_AGENT_ADMIN);
        // Robolectric makes the owner an active admin too: leave it owner only.
        devicePolicy(app).removeActiveAdmin(DM_AGENT_ADMIN);
        start();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, dmAgentSetting());
    }
}
