/*
 * Tests the kiosk mode the activity enters when the app is device owner. Each test makes the admin
 * component device owner through the DevicePolicyManager shadow before launching. The first test
 * checks lock task pinning, the lock task package list, the persistent home activity and the flags
 * info reports, then leaves the kiosk with setKiosk(false). The second test checks that
 * releasePhone ends the kiosk for good, and that without a device owner no kiosk starts even when
 * the stored flag asks for one.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The kiosk, as device owner. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private static DevicePolicyManager dpm() {
        Application app = RuntimeEnvironment.getApplication();
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Test
    public void resumingAsDeviceOwnerPinsTheTaskAndBecomesHomeThenTheKioskIsLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = dpm();
        ComponentName admin = AdminReceiver.component(app);
        // Set before Host.launch, so the resume during the launch already sees the app as device
        // owner.
        shadowOf(dpm).setDeviceOwner(admin);

        MainActivity activity = Host.launch().get();
        MainActivity.Bridge oppc = Host.bridge(activity);
        assertTrue(shadowOf(activity).isLockTask());
        // Lock task is allowed for this app's package alone.
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        // Fills homes with the persistent preferred activities; MainActivity first shows the
        // activity made itself the home screen.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, null);
        assertEquals(new ComponentName(activity, MainActivity.class), homes.get(0));
        JSONObject info = new JSONObject(oppc.info());
        assertTrue(info.getBoolean("deviceOwner"));
        assertTrue(info.getBoolean("kiosk"));

        oppc.setKiosk(false);
        // setKiosk works through the main looper, so the looper is run before checking that the
        // task is unpinned.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).isLockTask());
        assertFalse(new JSONObject(oppc.info()).getBoolean("kiosk"));
    }

    @Test
    public void releasePhoneLeavesTheKioskForGoodAndNoOwnerMeansNoKiosk() throws Exception {
        shadowOf(dpm()).setDeviceOwner(AdminReceiver.component(RuntimeEnvironment.getApplication()));
        ActivityController<MainActivity> controller = Host.launch();
        // releasePhone returns "{}" and unpins at once, without the looper being run.
        assertEquals("{}", Host.bridge(controller.get()).releasePhone());
        assertFalse(shadowOf(controller.get()).isLockTask());
        // A later pause and resume does not pin again, so the release lasts.
        controller.pause().resume();
        assertFalse(shadowOf(controller.get()).isLockTask());

        // Robolectric does not clear a device owner, so the owner is taken away here.
        shadowOf(dpm()).setDeviceOwner(null);
        // Even with kiosk forced to true in the "desk" preferences, a resume with no device owner
        // does not pin, and info reports deviceOwner as false.
        controller.get().getSharedPreferences("desk", Context.MODE_PRIVATE).edit()
                .putBoolean("kiosk", true).commit();
        controller.pause().resume();
        assertFalse(shadowOf(controller.get()).isLockTask());
        assertFalse(new JSONObject(Host.bridge(controller.get()).info()).getBoolean("deviceOwner"));
    }
}
