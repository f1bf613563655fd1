package org.sellanex.desk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a start under Robolectric, for the start and the tests alike. */
final class Host {
    /** Where the build puts libptybridge.so and libpython3.so. */
    static final File NATIVE_DIR = new File("target/native").getAbsoluteFile();

    private Host() {}

    /** Launches MainActivity as the launcher does: create, start, resume, focus. */
    static ActivityController<MainActivity> launch() {
        // On a device the installer sets nativeLibraryDir; Robolectric leaves it null.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                NATIVE_DIR.getPath();
        RecordingWebView.scripts.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView web(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("OPPC");
    }

    /**
     * Runs the main looper, as the device would, until the page has been sent a script that
     * contains the text; returns every script sent so far, joined by new lines.
     */
    static String awaitScript(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String all = String.join("\n", RecordingWebView.scripts);
            if (all.contains(text)) return all;
            Thread.sleep(20);
        }
        fail("the page was never sent " + text + "; it got: " + RecordingWebView.scripts);
        return null;
    }
}
