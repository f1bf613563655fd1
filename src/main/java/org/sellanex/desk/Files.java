/*
 * Reads a file whole into memory under a size ceiling, saves bytes by writing a hidden temp file
 * beside the target, syncing it and renaming it into place, and copies directory trees. copyTree
 * pairs read with no size limit and write for each regular file, so every copied file is saved the
 * same way as a direct save, including parent-folder creation.
 */
package org.sellanex.desk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Small file helpers. */
final class Files {
    private Files() {}

    /**
     * The length check runs before opening, and the buffer is presized to the current length (at
     * least 16). Reading goes on until read returns 0 or -1, so a file that grows after the check
     * is still read to its end.
     */
    static byte[] read(File f, long maxBytes) throws IOException {
        if (f.length() > maxBytes) throw new IOException("file is too big to open here");
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.max(16, f.length()));
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    /** Write-to-temp-then-rename: power can fail mid-save without losing the file. */
    static void write(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot create folder " + parent.getName());
        // For notes.txt the temp file is .notes.txt.saving in the same folder, so the rename only
        // moves a name within one directory.
        File tmp = new File(parent, "." + f.getName() + ".saving");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            // Syncing before the rename puts the bytes on storage before they become visible under
            // the real name.
            out.getFD().sync();
        } finally { out.close(); }
        // If the rename fails, the temp file is deleted and the save is reported as an error.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("could not save " + f.getName());
        }
    }

    static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing destination folder is reused, so copying into it merges with what is
            // already there.
            if (!dst.isDirectory() && !dst.mkdirs())
                throw new IOException("cannot create " + dst.getName());
            File[] kids = src.listFiles();
            // listFiles returns null on an I/O error; the copy then fails.
            if (kids == null) throw new IOException("cannot list " + src.getName());
            for (File k : kids) copyTree(k, new File(dst, k.getName()));
        } else {
            write(dst, read(src, Long.MAX_VALUE));
        }
    }
}
