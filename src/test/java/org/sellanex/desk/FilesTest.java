/*
 * Exercises the bridge's file methods, which work only inside the app's files folder. Each method
 * returns a JSON string, "{}" on success or an object holding an error message, and the private
 * error helper pulls out that message. The tests cover a round trip through making, writing,
 * reading, renaming, copying, listing and removing, then the order of listDir, refusal of paths
 * outside the folder, and refusal of existing targets, protected folders and oversized reads.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files, confined to the app's files folder. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private MainActivity.Bridge oppc;
    private String files;
    private String home;

    @Before
    public void launch() {
        MainActivity activity = Host.launch().get();
        oppc = Host.bridge(activity);
        files = activity.getFilesDir().getAbsolutePath();
        home = files + "/home";
    }

    /**
     * Returns the error message, or null when the result has no error field.
     */
    private static String error(String result) throws Exception {
        return new JSONObject(result).optString("error", null);
    }

    @Test
    public void filesAreMadeReadMovedCopiedAndRemoved() throws Exception {
        assertEquals("{}", oppc.mkdir(home + "/work"));
        // The non-ASCII é checks that text survives a write and a read unchanged.
        assertEquals("{}", oppc.writeFile(home + "/work/a.txt", "héllo"));
        assertEquals("héllo", new JSONObject(oppc.readFile(home + "/work/a.txt")).getString("text"));
        assertEquals("{}", oppc.rename(home + "/work/a.txt", home + "/work/b.txt"));
        assertFalse(oppc.exists(home + "/work/a.txt"));
        // Copying a folder copies its contents, so b.txt appears under copy.
        assertEquals("{}", oppc.copy(home + "/work", home + "/copy"));
        assertEquals("héllo", new JSONObject(oppc.readFile(home + "/copy/b.txt")).getString("text"));
        JSONArray entries = new JSONObject(oppc.listDir(home)).getJSONArray("entries");
        // home holds just work and copy at this point.
        assertEquals(2, entries.length());
        assertEquals("{}", oppc.removeForever(home + "/copy"));
        assertFalse(oppc.exists(home + "/copy"));
        assertTrue(oppc.exists(home + "/work/b.txt"));
    }

    @Test
    public void listDirPutsFoldersFirstSortsIgnoringCaseAndHidesSavingFiles() throws Exception {
        oppc.writeFile(home + "/b.txt", "");
        oppc.writeFile(home + "/A.txt", "");
        // A name shaped like a save still in progress, a dot, the file name, then .saving; listDir
        // leaves it out, so three entries remain.
        oppc.writeFile(home + "/.c.txt.saving", "");
        oppc.mkdir(home + "/z");
        JSONArray entries = new JSONObject(oppc.listDir(home)).getJSONArray("entries");
        assertEquals(3, entries.length());
        // Folders come before files even when their names sort later, so z is first; the files
        // follow as A.txt then b.txt.
        assertEquals("z", entries.getJSONObject(0).getString("name"));
        assertTrue(entries.getJSONObject(0).getBoolean("dir"));
        assertEquals("A.txt", entries.getJSONObject(1).getString("name"));
        assertEquals("b.txt", entries.getJSONObject(2).getString("name"));
    }

    @Test
    public void pathsOutsideTheFilesFolderAreRefused() throws Exception {
        assertTrue(error(oppc.listDir("/tmp")).contains("outside"));
        // The text starts with the home path, but the .. segments climb above the files folder, so
        // the path is refused.
        assertTrue(error(oppc.readFile(home + "/../../secret")).contains("outside"));
        // The files folder path with -old appended shares it as a text prefix yet names a sibling
        // folder, so it must still count as outside.
        assertTrue(error(oppc.writeFile(files + "-old/x", "x")).contains("outside"));
        assertTrue(error(oppc.copy(home, "/tmp/desk-copy")).contains("outside"));
        // exists answers false for a path outside the folder instead of giving an error.
        assertFalse(oppc.exists("/"));
        // The refused copy left nothing at its target.
        assertFalse(new File("/tmp/desk-copy").exists());
    }

    @Test
    public void existingTargetsProtectedFoldersAndBigFilesAreRefused() throws Exception {
        oppc.mkdir(home + "/d");
        oppc.writeFile(home + "/f", "f");
        assertTrue(error(oppc.mkdir(home + "/f")).contains("already exists"));
        assertTrue(error(oppc.rename(home + "/d", home + "/f")).contains("already exists"));
        assertTrue(error(oppc.copy(home + "/f", home + "/d")).contains("already exists"));
        // The files folder itself and home are protected, and a trailing slash on home must not
        // get past that check; f is still there afterwards.
        assertTrue(error(oppc.removeForever(files)).contains("stays"));
        assertTrue(error(oppc.removeForever(home + "/")).contains("stays"));
        assertTrue(oppc.exists(home + "/f"));

        try (RandomAccessFile big = new RandomAccessFile(home + "/big", "rw")) {
            // 4 * 1024 * 1024 + 1 = 4194305 bytes, one byte over 4 MiB, which readFile refuses as
            // too big; setLength makes the file that size without writing data.
            big.setLength(4 * 1024 * 1024 + 1);
        }
        assertTrue(error(oppc.readFile(home + "/big")).contains("too big"));
    }
}
