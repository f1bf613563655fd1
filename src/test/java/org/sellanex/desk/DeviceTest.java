/*
 * Drives the bridge and the activity's lifecycle under Robolectric to test device info and battery
 * status, page preferences, hiding the system bars, opening Android settings, the soft and hard
 * keyboard, and the back key. Most tests call a bridge method and then run the main looper, either
 * with idle() or through Host.awaitScript. The activity applies these changes on the main thread
 * and reports to the page by evaluating scripts, so assertions come only after that work has run.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Device info, page preferences, full screen, settings, keys. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.Bridge oppc;

    @Before
    public void launch() {
        controller = Host.launch();
        activity = controller.get();
        oppc = Host.bridge(activity);
    }

    /**
     * Runs every task queued on the main looper, so work handed to it by a bridge call is done
     * before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoAndStatusDescribeTheDevice() throws Exception {
        JSONObject info = new JSONObject(oppc.info());
        assertEquals("1.0", info.getString("version"));
        // homes is the path of the home folder under the app's files folder.
        assertEquals(activity.getFilesDir() + "/home", info.getString("homes"));
        JSONObject status = new JSONObject(oppc.status());
        // Before any battery broadcast exists, status leaves out the battery field but still
        // reports free space.
        assertFalse(status.has("battery"));
        assertTrue(status.getLong("freeMB") > 0);

        // Sent as a sticky broadcast so status can read it back later: level 45 of scale 50 gives
        // 45 * 100 / 50 = 90 percent, and USB plugging counts as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        status = new JSONObject(oppc.status());
        assertEquals(90, status.getInt("battery"));
        assertTrue(status.getBoolean("charging"));
    }

    @Test
    public void prefsKeepValuesAndNullRemoves() {
        oppc.prefSet("folder", "/x");
        assertEquals("/x", oppc.prefGet("folder"));
        oppc.prefSet("folder", null);
        assertNull(oppc.prefGet("folder"));
    }

    @Test
    public void fullscreenHidesTheBarsOnResumeAndFocusUntilTurnedOff() {
        View decor = activity.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The launch already left both bar-hiding flags set.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        oppc.setFullscreen(false);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        // After full screen is turned off, a resume and regained focus must not hide the bars
        // again, so the setting holds across lifecycle steps.
        controller.pause().resume().windowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        oppc.setFullscreen(true);
        idle();
        // Clears the flags by hand so the next check shows that regaining focus alone hides the
        // bars again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        controller.windowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    @Test
    public void androidSettingsOpenOrAToastSaysWhyNot() throws Exception {
        // Each pair is the name given to openAndroidSettings and the intent action it should
        // start; null opens the main settings screen.
        String[][] screens = {{"wifi", Settings.ACTION_WIFI_SETTINGS},
                {"bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"home", Settings.ACTION_HOME_SETTINGS}, {null, Settings.ACTION_SETTINGS}};
        for (String[] screen : screens) {
            oppc.openAndroidSettings(screen[0]);
            idle();
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // resolves, so the next call fails and the page should be sent a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        oppc.openAndroidSettings("wifi");
        Host.awaitScript("toast('Android settings are not available right now.')");
    }

    @Test
    public void keyboardShowsAndAHardKeyboardIsReported() throws Exception {
        oppc.showSoftKeyboard();
        idle();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // A copy of the current configuration with a QWERTY keyboard that is not hidden, as when a
        // hard keyboard is attached.
        Configuration keyboard = new Configuration(activity.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        controller.configurationChange(keyboard);
        // controller.get() still returning the same activity shows the change did not recreate it;
        // the page is then told a hard keyboard is present.
        assertEquals(activity, controller.get());
        Host.awaitScript("OPPC_onKeyboard(true)");
    }

    @Test
    public void backGoesToThePageAndTheActivityStays() throws Exception {
        // A down then an up event, as a real press; the page gets OPPC_onBack and the activity is
        // not finished.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.awaitScript("OPPC_onBack()");
        assertFalse(activity.isFinishing());
    }
}
