/*
 * Lays out and fills the app-private directories the terminal runtime uses, and builds the
 * environment for its processes. ensureInstalled compares a stamp file with a version token. When
 * they differ, it wipes prefix, unpacks the assets, links python into bin, marks bin executable
 * and writes the stamp last. baseEnv points PATH, PYTHONHOME and related variables at those same
 * directories, while the executables themselves are read from the native library dir. The static
 * helpers do the copying, linking, deleting and stamp I/O.
 */
package org.sellanex.desk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Where the native userland lives, and how it is laid out.
 *
 *   $filesDir/usr/  — the data files, unpacked out of the APK assets.
 *
 *   $nativeLibraryDir/  — the executables (ptybridge, python), shipped as lib*.so.
 */
public final class Userland {

    private final Context ctx;
    /** $filesDir. */
    public final File files;
    /** $filesDir/usr, exported as $PREFIX. */
    public final File prefix;
    /**
     * Sits under files, not prefix, so the wipe in ensureInstalled leaves home directories in
     * place.
     */
    public final File homes;

    /**
     * Inside prefix, so it is emptied and recreated on every reinstall.
     */
    public final File tmp;
    public final String nativeDir;

    public Userland(Context ctx) {
        this.ctx = ctx;
        this.files = ctx.getFilesDir();
        this.prefix = new File(files, "usr");
        this.homes = new File(files, "home");
        this.tmp = new File(prefix, "tmp");
        this.nativeDir = ctx.getApplicationInfo().nativeLibraryDir;
    }

    /** The ptybridge helper. */
    public File ptyBridge() {
        return new File(nativeDir, "libptybridge.so");
    }

    public File python() {
        return new File(nativeDir, "libpython3.so");
    }

    /**
     * Copy the bundled runtime out of the APK into the private dir, if the
     * version code or the native library dir has changed since the last install.
     */
    public void ensureInstalled(int versionCode) throws IOException {
        File stamp = new File(prefix, ".installed-version");
        // Version 42 with a native dir mtime of 123 gives "42:123"; a change in either part forces
        // a full reinstall.
        String token = versionCode + ":" + new File(nativeDir).lastModified();
        if (stamp.exists() && token.equals(readSmall(stamp))) {
            return;
        }
        // Wiping prefix also removes the old stamp, so if any later step throws, the next call
        // finds no stamp and starts over.
        deleteTree(prefix);
        mkdirs(prefix);
        mkdirs(homes);
        mkdirs(tmp);
        AssetManager am = ctx.getAssets();
        copyAssetTree(am, "runtime/usr", prefix);
        File lib = new File(prefix, "lib");
        mkdirs(lib);
        copyAsset(am, "runtime/python313.zip", new File(lib, "python313.zip"));
        // python3/python aliases, and every file in bin/ marked executable.
        File bin = new File(prefix, "bin");
        mkdirs(bin);
        // The links point into nativeDir, where the interpreter is shipped as a library file.
        symlink(python().getAbsolutePath(), new File(bin, "python3"));
        symlink(python().getAbsolutePath(), new File(bin, "python"));
        File[] binFiles = bin.listFiles();
        if (binFiles != null) {
            for (File f : binFiles) {
                // ownerOnly false makes each file executable for all users, not only the owner.
                f.setExecutable(true, false);
            }
        }
        writeSmall(stamp, token);
    }

    /**
     * The environment every session starts from.
     */
    public Map<String, String> baseEnv(String home, String user) {
        // Session clears the inherited environment, so the child sees only what is in the map it
        // is given.
        Map<String, String> env = new HashMap<>();
        String prefixPath = prefix.getAbsolutePath();

        // Android variables the app inherited that are worth keeping.
        for (String key : new String[]{"ANDROID_ROOT", "ANDROID_DATA",
                "ANDROID_RUNTIME_ROOT", "ANDROID_ART_ROOT", "ANDROID_I18N_ROOT",
                "ANDROID_TZDATA_ROOT", "BOOTCLASSPATH",
                "EXTERNAL_STORAGE", "ANDROID_STORAGE"}) {
            // Missing variables are left out rather than set to an empty value.
            String value = System.getenv(key);
            if (value != null) {
                env.put(key, value);
            }
        }

        env.put("HOME", home);
        env.put("USER", user);
        env.put("LOGNAME", user);
        env.put("OPPC_USER", user);
        env.put("PREFIX", prefixPath);
        // The prefix bin comes first, so bundled tools shadow system commands of the same name.
        env.put("PATH", prefixPath + "/bin:/system/bin:/system/xbin");
        env.put("SHELL", "/system/bin/sh");
        env.put("ENV", prefixPath + "/etc/mkshrc");
        env.put("TERM", "xterm-256color");
        env.put("COLORTERM", "truecolor");
        env.put("LANG", "en_US.UTF-8");
        env.put("LC_ALL", "en_US.UTF-8");
        env.put("TMPDIR", tmp.getAbsolutePath());
        env.put("PYTHONHOME", prefixPath);
        env.put("PYTHONPATH", prefixPath + "/lib/oppc");
        env.put("PYTHONPYCACHEPREFIX", tmp.getAbsolutePath() + "/pycache");
        env.put("TZ", posixTz());
        env.put("OPPC_DEVICE", Build.MANUFACTURER + " " + Build.MODEL);
        env.put("OPPC_ANDROID", Build.VERSION.RELEASE);
        return env;
    }

    /** A fixed-offset POSIX TZ string for the current offset (POSIX inverts the
     * sign); DST changes are not tracked. */
    static String posixTz() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset includes any DST in force at this instant; dividing milliseconds by 60000
        // gives minutes.
        int offset = tz.getOffset(System.currentTimeMillis()) / 60000;
        int abs = Math.abs(offset);
        // +330 minutes gives "LOC-05:30", -480 gives "LOC+08:00", and zero gives "LOC+00:00".
        return String.format(Locale.US, "LOC%s%02d:%02d",
                offset > 0 ? "-" : "+", abs / 60, abs % 60);
    }

    // ---- filesystem helpers ---------------------------------------------------

    private static void symlink(String target, File link) throws IOException {
        // exists() follows links and is false for a dangling one, so isSymlink catches leftovers
        // that would make Os.symlink fail.
        if (link.exists() || isSymlink(link)) {
            link.delete();
        }
        try {
            Os.symlink(target, link.getAbsolutePath());
        } catch (Exception exception) {
            // Os failures are rethrown as IOException so callers handle one exception type.
            throw new IOException("symlink " + link + ": " + exception.getMessage());
        }
    }

    private static boolean isSymlink(File file) {
        try {
            // Resolve the parent first so that symlinked ancestors do not count.
            File parent = file.getAbsoluteFile().getParentFile();
            File candidate = parent == null ? file.getAbsoluteFile()
                    : new File(parent.getCanonicalFile(), file.getName());
            // With the parent already canonical, only the last component can make the two paths
            // differ; any IOException counts as not a link.
            return !candidate.getCanonicalPath().equals(candidate.getAbsolutePath());
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void copyAssetTree(AssetManager am, String path, File dest) throws IOException {
        String[] entries = am.list(path);
        // A path that lists no entries is copied as a single file.
        if (entries == null || entries.length == 0) {
            copyAsset(am, path, dest);
        } else {
            mkdirs(dest);
            for (String entry : entries) {
                copyAssetTree(am, path + "/" + entry, new File(dest, entry));
            }
        }
    }

    private static void copyAsset(AssetManager am, String path, File dest) throws IOException {
        // The parent is created first; an existing file at dest is overwritten.
        mkdirs(dest.getParentFile());
        InputStream in = am.open(path, AssetManager.ACCESS_STREAMING);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    static void mkdirs(File dir) throws IOException {
        // An existing directory is accepted, but a plain file at that path makes mkdirs fail and
        // throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    static void deleteTree(File file) {
        // Symlinks are unlinked, not followed, so a link's target is never emptied.
        if (isSymlink(file)) {
            file.delete();
            return;
        }
        // listFiles is null for plain files, so they fall through to the delete; failed deletes
        // are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static String readSmall(File file) {
        try {
            byte[] data = Files.read(file, 4096L);
            // trim drops a trailing newline; on error the "" returned never equals a token, since
            // every token contains ':'.
            return new String(data, "UTF-8").trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    static void writeSmall(File file, String text) throws IOException {
        Files.write(file, text.getBytes("UTF-8"));
    }
}
