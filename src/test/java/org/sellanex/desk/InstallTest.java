/*
 * Tests the first-run install of the userland under the files folder and how a start loads the
 * page. One test inspects what a launch leaves behind: the usr tree, the version marker, the home
 * folder, the loaded page, the bridge and the keep-screen-on flag. One calls
 * Userland.ensureInstalled with different versions to see when it reinstalls and what it keeps.
 * One makes the install fail and reads the error back through the bridge's info.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start and install. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Test
    public void startInstallsTheUserlandAndLoadsThePage() throws Exception {
        MainActivity activity = Host.launch().get();
        File usr = new File(activity.getFilesDir(), "usr");
        assertTrue(new File(usr, "etc/mkshrc").isFile());
        assertTrue(new File(usr, "lib/python313.zip").isFile());
        File python = new File(Host.NATIVE_DIR, "libpython3.so");
        // Both bin/python3 and bin/python are symbolic links to libpython3.so in the native
        // library folder that Host.launch sets.
        assertEquals(python.toPath(), Files.readSymbolicLink(new File(usr, "bin/python3").toPath()));
        assertEquals(python.toPath(), Files.readSymbolicLink(new File(usr, "bin/python").toPath()));
        assertTrue(new File(usr, ".installed-version").getCanonicalFile().exists());
        assertTrue(new File(activity.getFilesDir(), "home").isDirectory());

        assertEquals("file:///android_asset/ui/index.html",
                shadowOf(Host.web(activity)).getLastLoadedUrl());
        assertNotNull(Host.bridge(activity));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // isNull is true when installError is missing or JSON null, so a clean install reports no
        // error.
        assertTrue(new JSONObject(Host.bridge(activity).info()).isNull("installError"));
    }

    @Test
    public void sameVersionSkipsNewVersionReinstallsAndKeepsHome() throws Exception {
        MainActivity activity = Host.launch().get();
        Userland userland = new Userland(activity);
        File mkshrc = new File(userland.prefix, "etc/mkshrc");
        File note = new File(userland.homes, "note.txt");
        Files.write(mkshrc.toPath(), "changed".getBytes("UTF-8"));
        Files.write(note.toPath(), "mine".getBytes("UTF-8"));

        // Version 1 matches what the launch installed, so nothing is rewritten and the edited
        // mkshrc stays.
        userland.ensureInstalled(1);
        assertEquals("changed", new String(Files.readAllBytes(mkshrc.toPath()), "UTF-8"));

        // A higher version rewrites the userland files, replacing the edited mkshrc, while files
        // under home such as note.txt are kept.
        userland.ensureInstalled(2);
        assertFalse(new String(Files.readAllBytes(mkshrc.toPath()), "UTF-8").equals("changed"));
        assertEquals("mine", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
        // The marker records the version and the native folder's modification time in
        // milliseconds, joined by a colon.
        assertEquals("2:" + Host.NATIVE_DIR.lastModified(),
                Userland.readSmall(new File(userland.prefix, ".installed-version")));
    }

    @Test
    public void anInstallFailureShowsInInfo() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // An empty file named home stops the home folder from being created, so the install fails
        // with "cannot create" and writes no version marker.
        Files.write(new File(files, "home").toPath(), new byte[0]);
        MainActivity activity = Host.launch().get();
        String error = new JSONObject(Host.bridge(activity).info()).getString("installError");
        assertTrue(error, error.contains("cannot create"));
        assertFalse(new File(files, "usr/.installed-version").exists());
    }
}
