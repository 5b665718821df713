/*
 * Stand-in for the device's policy service, for tests on Robolectric: Robolectric's own shadow of
 * DevicePolicyManager answers getDeviceOwnerComponentOnCallingUser() with null whatever owner it
 * holds, so this one answers it from that owner.
 */
package com.google.android.onetimeinitializer;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowCallingUserDevicePolicyManager extends ShadowDevicePolicyManager {

    @Implementation
    protected ComponentName getDeviceOwnerComponentOnCallingUser() {
        return getDeviceOwnerComponentOnAnyUser();
    }
}
