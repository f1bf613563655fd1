/*
 * Hosts a WebView that loads the page from the app's assets and gives it a JavaScript object named
 * OPPC for file work under the runtime's files folder, terminal sessions, a timed Python check and
 * kiosk and fullscreen control. onCreate installs the runtime before building the WebView, and
 * onResume reapplies kiosk policy and hides the system bars each time the activity comes back.
 * Session threads push output into per-session buffers that one delayed runnable on the main
 * thread turns into batched OPPC_onData calls, and exit events drain those buffers first. Bridge
 * methods are called off the main thread, so view, policy and lock task work is posted to the ui
 * handler, and results return as JSON strings or as script calls made through js().
 */
package org.sellanex.desk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DESK shell. The whole interface is HTML/CSS/JS in assets/ui; this
 * activity only exposes a small bridge (OPPC.*) to it:
 *
 *   files   – listDir, readFile, writeFile, mkdir, rename, copy,
 *             removeForever, exists
 *   shell   – startSession, write, resize, signal, close
 *   checks  – runCheck (the Python checker, captured to a callback)
 *   device  – info, status, prefGet, prefSet, setKiosk, setFullscreen,
 *             releasePhone, openAndroidSettings, showSoftKeyboard
 *
 * Events flow back through evaluateJavascript: OPPC_onData (batched),
 * OPPC_onExit, OPPC_onBack, OPPC_onKeyboard, OPPC_onCheck.
 */
public class MainActivity extends Activity implements Session.Listener {

    private WebView web;
    /**
     * Runtime whose files, prefix, homes and python locations are reported to the page and bound
     * every path the bridge accepts.
     */
    private Userland rt;
    private SharedPreferences prefs;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the id the page picks; bridge threads add and remove entries while Session threads
     * remove them on exit, hence the synchronized map.
     */
    private final Map<String, Session> sessions = Collections.synchronizedMap(
            new HashMap<String, Session>());

    // Output is queued per session and flushed on a single timer so bursts of
    // program output become a few JS calls, not thousands per second.
    private final Map<String, ByteArrayOutputStream> pending =
            new HashMap<String, ByteArrayOutputStream>();
    /**
     * True while a flush is posted; read and written only under the pending lock, so each batch
     * window posts one flush.
     */
    private boolean flushQueued;
    /**
     * Builds one script with an OPPC_onData call per session that has bytes, base64-encoding the
     * raw output so any byte value survives the trip through a JS string. Buffers are reset, not
     * removed, and the script is evaluated after the lock is released so Session threads are not
     * held up by the WebView.
     */
    private final Runnable flush = new Runnable() {
        public void run() {
            StringBuilder js = new StringBuilder();
            synchronized (pending) {
                // Cleared first, so output arriving during this run posts a fresh flush instead of
                // being stranded.
                flushQueued = false;
                for (Map.Entry<String, ByteArrayOutputStream> e : pending.entrySet()) {
                    byte[] data = e.getValue().toByteArray();
                    if (data.length == 0) continue;
                    // quote escapes the id as a JSON string; base64 output holds only letters,
                    // digits, plus, slash and equals, so plain single quotes enclose it.
                    js.append("OPPC_onData(").append(JSONObject.quote(e.getKey()))
                            .append(",'").append(Base64.encodeToString(data, Base64.NO_WRAP))
                            .append("');");
                    e.getValue().reset();
                }
            }
            if (js.length() > 0) js(js.toString());
        }
    };

    /**
     * Stays 1 if the package lookup fails; it is the value handed to ensureInstalled.
     */
    private int versionCode = 1;
    private String versionName = "0";
    private String installError;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("desk", MODE_PRIVATE);
        rt = new Userland(this);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception ignored) {}
        // A failed install does not stop startup; the message is kept and reported to the page by
        // info() as installError.
        try { rt.ensureInstalled(versionCode); }
        catch (IOException e) { installError = e.getMessage(); }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        web.setBackgroundColor(0xFF0F1114);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels navigation, so only pages inside the bundled assets load in
            // the WebView and any other link goes nowhere.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return !url.startsWith("file:///android_asset/");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i("OPPC", m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                return true;
            }
        });
        // Added before loadUrl so the object is present when the page's scripts first run.
        web.addJavascriptInterface(new Bridge(), "OPPC");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        web.loadUrl("file:///android_asset/ui/index.html");
        web.requestFocus();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, so a kiosk preference change or a new device-owner status takes
        // effect when the activity returns.
        applyKiosk();
        hideSystemBars();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared while another window has focus, so they are set again
        // when focus comes back.
        if (hasFocus) hideSystemBars();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Tells the page whether a hardware keyboard is usable now; the guard skips the call if
        // the page has not defined the handler.
        js("window.OPPC_onKeyboard && OPPC_onKeyboard(" + hasHardKeyboard() + ")");
    }

    /**
     * super is not called, so Back never finishes the activity; the page gets the event instead.
     */
    @Override public void onBackPressed() {
        // The page decides what Back does.
        js("window.OPPC_onBack && OPPC_onBack()");
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) { return super.dispatchKeyEvent(e); }

    @Override protected void onDestroy() {
        // Iterating the values of a synchronized map needs its lock held, otherwise a concurrent
        // add or remove could break the loop.
        synchronized (sessions) {
            for (Session s : sessions.values()) s.close();
            sessions.clear();
        }
        super.onDestroy();
    }

    private void hideSystemBars() {
        // Fullscreen defaults to on; when it is off, the current bar state is left alone.
        if (!prefs.getBoolean("fullscreen", true)) return;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private boolean hasHardKeyboard() {
        Configuration c = getResources().getConfiguration();
        // True only when a QWERTY keyboard exists and the system does not report it hidden.
        return c.keyboard == Configuration.KEYBOARD_QWERTY
                && c.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    // ---------- device policy (kiosk) ----------

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    }

    private boolean isDeviceOwner() {
        return dpm().isDeviceOwnerApp(getPackageName());
    }

    /**
     * Defaults to on, but kiosk policy is applied only when the app is device owner.
     */
    private boolean kioskWanted() { return prefs.getBoolean("kiosk", true); }

    /**
     * With kiosk wanted, allows this package in lock task, makes this activity the persistent
     * home, turns off keyguard and status bar, then pins the task; otherwise it undoes all that
     * through leaveKiosk. Policy failures are logged and never reach the caller.
     */
    private void applyKiosk() {
        if (!isDeviceOwner()) {
            return; // not device owner: no kiosk
        }
        DevicePolicyManager dpm = dpm();
        ComponentName who = AdminReceiver.component(this);
        try {
            if (kioskWanted()) {
                dpm.setLockTaskPackages(who, new String[] { getPackageName() });
                IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addCategory(Intent.CATEGORY_DEFAULT);
                dpm.addPersistentPreferredActivity(who, home,
                        new ComponentName(this, MainActivity.class));
                dpm.setKeyguardDisabled(who, true);
                dpm.setStatusBarDisabled(who, true);
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Lock task is started only when not already active, so repeated resumes do not
                // start it again.
                if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                    startLockTask();
                }
            } else {
                leaveKiosk();
            }
        } catch (Exception e) {
            Log.w("OPPC", "kiosk: " + e);
        }
    }

    /**
     * Stops lock task first if active, then restores status bar and keyguard and clears the home
     * preference, the last three only while still device owner; releasePhone calls this before
     * giving up ownership.
     */
    private void leaveKiosk() {
        DevicePolicyManager dpm = dpm();
        ComponentName who = AdminReceiver.component(this);
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask();
            }
            if (isDeviceOwner()) {
                dpm.setStatusBarDisabled(who, false);
                dpm.setKeyguardDisabled(who, false);
                dpm.clearPackagePersistentPreferredActivities(who, getPackageName());
            }
        } catch (Exception e) {
            Log.w("OPPC", "leave kiosk: " + e);
        }
    }

    // ---------- session callbacks (from Session threads) ----------

    @Override public void onOutput(Session session, byte[] buf, int len) {
        // Runs on Session threads. For example, 500 small chunks arriving within 12 ms append to
        // one buffer and post one flush, giving a single OPPC_onData call.
        synchronized (pending) {
            ByteArrayOutputStream out = pending.get(session.id);
            if (out == null) { out = new ByteArrayOutputStream(); pending.put(session.id, out); }
            out.write(buf, 0, len);
            if (!flushQueued) {
                flushQueued = true;
                ui.postDelayed(flush, 12); // batch output for ~12 ms
            }
        }
    }

    @Override public void onExit(final Session session, final int code) {
        // Removing the session right away makes later bridge calls with this id do nothing; a
        // session that has since taken over the id stays.
        synchronized (sessions) {
            // The identity check matters when startSession has replaced this session under the
            // same id: the newer one stays in the map.
            if (sessions.get(session.id) == session) sessions.remove(session.id);
        }
        // The exit event waits 30 ms, longer than the 12 ms batch window, so output already posted
        // tends to arrive first.
        ui.postDelayed(new Runnable() {
            public void run() {
                flush.run(); // drain last output before the exit event
                js("OPPC_onExit(" + JSONObject.quote(session.id) + "," + code + ")");
            }
        }, 30);
    }

    /**
     * evaluateJavascript is called on the main thread; from any other thread the call is posted
     * there. A null web is skipped.
     */
    private void js(final String code) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (web != null) web.evaluateJavascript(code, null);
        } else {
            ui.post(new Runnable() { public void run() {
                if (web != null) web.evaluateJavascript(code, null);
            }});
        }
    }

    // ---------- the bridge the page talks to ----------

    final class Bridge {
        // ---- device ----
        @JavascriptInterface
        public String info() {
            JSONObject j = new JSONObject();
            try {
                j.put("version", versionName);
                j.put("android", Build.VERSION.RELEASE);
                j.put("sdk", Build.VERSION.SDK_INT);
                j.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                j.put("files", rt.files.getAbsolutePath());
                j.put("prefix", rt.prefix.getAbsolutePath());
                j.put("homes", rt.homes.getAbsolutePath());
                j.put("python", rt.python().getAbsolutePath());
                j.put("deviceOwner", isDeviceOwner());
                // Matches the condition under which applyKiosk actually pins the task.
                j.put("kiosk", isDeviceOwner() && kioskWanted());
                j.put("hardKeyboard", hasHardKeyboard());
                // JSONObject.NULL keeps the key present as JSON null when install succeeded.
                j.put("installError", installError == null ? JSONObject.NULL : installError);
            } catch (JSONException ignored) {}
            return j.toString();
        }

        @JavascriptInterface
        public String status() {
            JSONObject j = new JSONObject();
            try {
                // A null receiver returns the last sticky battery broadcast without registering
                // anything.
                Intent b = registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (b != null) {
                    int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int plugged = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // Level 45 on a scale of 50 gives 90 percent; -1 when the level extra is
                    // missing.
                    j.put("battery", level >= 0 ? Math.round(100f * level / scale) : -1);
                    j.put("charging", plugged != 0);
                }
                // Usable bytes in whole megabytes, rounded down.
                j.put("freeMB", rt.files.getUsableSpace() / (1024 * 1024));
            } catch (Exception ignored) {}
            return j.toString();
        }

        @JavascriptInterface
        public String prefGet(String key) { return prefs.getString("js." + key, null); }

        @JavascriptInterface
        public void prefSet(String key, String value) {
            if (value == null) prefs.edit().remove("js." + key).apply();
            else prefs.edit().putString("js." + key, value).apply();
        }

        // ---- files ----
        /** Whatever path we are handed, it must live under this computer's own files. */
        private File safe(String path) throws IOException {
            // Canonical form resolves .. and symbolic links before the prefix test, and the added
            // slash stops a sibling such as files2 from passing as inside files.
            File f = new File(path).getCanonicalFile();
            String root = rt.files.getCanonicalPath();
            if (!f.getPath().equals(root) && !f.getPath().startsWith(root + "/"))
                throw new IOException("That place is outside this computer's storage.");
            return f;
        }

        /**
         * Error results are {"error": message}, falling back to toString when the exception has no
         * message; success results omit the key.
         */
        private String err(Exception e) {
            JSONObject j = new JSONObject();
            try { j.put("error", e.getMessage() == null ? e.toString() : e.getMessage()); }
            catch (JSONException ignored) {}
            return j.toString();
        }

        @JavascriptInterface
        public String listDir(String path) {
            try {
                File d = safe(path);
                File[] kids = d.listFiles();
                if (kids == null) throw new IOException("Cannot open that folder.");
                // Folders come before files, each group ordered by name ignoring case.
                java.util.Arrays.sort(kids, new java.util.Comparator<File>() {
                    public int compare(File a, File b) {
                        if (a.isDirectory() != b.isDirectory())
                            return a.isDirectory() ? -1 : 1;
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                JSONArray arr = new JSONArray();
                for (File f : kids) {
                    if (f.getName().endsWith(".saving")) continue; // temp files of Files.write
                    JSONObject e = new JSONObject();
                    e.put("name", f.getName());
                    e.put("dir", f.isDirectory());
                    e.put("size", f.isDirectory() ? 0 : f.length());
                    e.put("mtime", f.lastModified());
                    arr.put(e);
                }
                JSONObject j = new JSONObject();
                j.put("entries", arr);
                return j.toString();
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String readFile(String path) {
            try {
                // Files over 4 MiB are refused; the bytes are decoded as UTF-8.
                byte[] data = Files.read(safe(path), 4 * 1024 * 1024);
                JSONObject j = new JSONObject();
                j.put("text", new String(data, "UTF-8"));
                return j.toString();
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String writeFile(String path, String text) {
            try {
                // Goes through the temp-and-rename save, so a half-written file never replaces the
                // old one.
                Files.write(safe(path), text.getBytes("UTF-8"));
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String mkdir(String path) {
            try {
                File f = safe(path);
                // An existing file or folder of that name is an error rather than a silent
                // success.
                if (f.exists()) throw new IOException("Something with that name already exists.");
                if (!f.mkdirs()) throw new IOException("Could not make that folder.");
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String rename(String from, String to) {
            try {
                File a = safe(from), b = safe(to);
                // The rename never overwrites an existing target.
                if (b.exists()) throw new IOException("Something with that name already exists.");
                if (!a.renameTo(b)) throw new IOException("Could not move or rename that.");
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String copy(String from, String to) {
            try {
                File a = safe(from), b = safe(to);
                // Refusing an existing target keeps copyTree from merging into or overwriting it.
                if (b.exists()) throw new IOException("Something with that name already exists.");
                Files.copyTree(a, b);
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public String removeForever(String path) {
            try {
                File f = safe(path);
                // The storage root and the homes folder are never removed.
                if (f.equals(rt.files.getCanonicalFile()) || f.equals(rt.homes.getCanonicalFile()))
                    throw new IOException("That folder holds everything; it stays.");
                Userland.deleteTree(f);
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public boolean exists(String path) {
            // Any failure, including a path outside storage, reads as not existing.
            try { return safe(path).exists(); } catch (Exception e) { return false; }
        }

        // ---- shell sessions ----
        @JavascriptInterface
        public String startSession(String id, String argvJson, String cwd, int cols, int rows,
                                   String envJson) {
            try {
                JSONArray a = new JSONArray(argvJson);
                List<String> argv = new ArrayList<String>();
                for (int i = 0; i < a.length(); i++) argv.add(a.getString(i));
                JSONObject ej = new JSONObject(envJson);
                // HOME and OPPC_USER feed baseEnv, then every key from the page is copied over it,
                // so page values win.
                String home = ej.optString("HOME", rt.homes.getAbsolutePath());
                String user = ej.optString("OPPC_USER", "you");
                Map<String, String> env = rt.baseEnv(home, user);
                Iterator<String> keys = ej.keys();
                while (keys.hasNext()) { String k = keys.next(); env.put(k, ej.getString(k)); }

                // An older session with the same id is closed before the new one starts; its later
                // onExit leaves the new entry alone.
                Session old = sessions.remove(id);
                if (old != null) old.close();
                sessions.put(id, new Session(id, rt, argv, cwd, cols, rows, env,
                        MainActivity.this));
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        @JavascriptInterface
        public void write(String id, String text) {
            Session s = sessions.get(id);
            if (s == null) return;
            // Write errors are dropped; a dead session shows up through OPPC_onExit instead.
            try { s.write(text.getBytes("UTF-8")); } catch (IOException ignored) {}
        }

        @JavascriptInterface
        public void resize(String id, int cols, int rows) {
            Session s = sessions.get(id);
            if (s != null) s.resize(cols, rows);
        }

        @JavascriptInterface
        public void signal(String id, int sig) {
            Session s = sessions.get(id);
            if (s != null) s.signal(sig);
        }

        @JavascriptInterface
        public void close(String id) {
            // Removed before closing, so the session's own onExit finds nothing to remove.
            Session s = sessions.remove(id);
            if (s != null) s.close();
        }

        // ---- checks (stdin-piped, captured, wall-clock timed out) ----
        @JavascriptInterface
        public void runCheck(final String callbackId, final String file, final String input,
                             final int wallMs, final String envJson) {
            // Runs on its own thread and always ends in one OPPC_onCheck call, carrying output,
            // code and timedOut, or an error.
            new Thread(new Runnable() { public void run() {
                JSONObject out = new JSONObject();
                Process p = null;
                try {
                    JSONObject ej = new JSONObject(envJson);
                    Map<String, String> env = rt.baseEnv(ej.optString("HOME",
                            rt.homes.getAbsolutePath()), ej.optString("OPPC_USER", "you"));
                    env.put("OPPC_EXPLAIN", "0");
                    env.put("PYTHONIOENCODING", "utf-8");
                    // -X utf8 runs Python in UTF-8 mode.
                    ProcessBuilder pb = new ProcessBuilder(rt.python().getAbsolutePath(),
                            "-X", "utf8", file);
                    // The script's folder becomes the working directory; a path outside storage
                    // makes safe() throw and the check reports an error.
                    pb.directory(safe(file).getParentFile());
                    pb.redirectErrorStream(true);
                    // Cleared first, so the process sees only baseEnv plus the keys set here.
                    pb.environment().clear();
                    pb.environment().putAll(env);
                    p = pb.start();
                    OutputStream in = p.getOutputStream();
                    // Closing stdin after the whole input lets the script see end of input instead
                    // of waiting.
                    in.write(input.getBytes("UTF-8"));
                    in.close();
                    final ByteArrayOutputStream collected = new ByteArrayOutputStream();
                    final InputStream stdout = p.getInputStream();
                    final int cap = 200000;
                    Thread reader = new Thread(new Runnable() { public void run() {
                        byte[] buf = new byte[8192];
                        int n;
                        try {
                            // Keeping stops once the cap is reached, but the last chunk can
                            // overshoot it: at 199000 bytes an 8192-byte read gives 207192. The
                            // pipe is drained to its end so the script never blocks on a write.
                            while ((n = stdout.read(buf)) > 0)
                                if (collected.size() < cap) collected.write(buf, 0, n);
                        } catch (IOException ignored) {}
                    }});
                    reader.start();
                    boolean done = waitFor(p, wallMs);
                    // After a timeout the process is destroyed and the code is reported as -1.
                    if (!done) p.destroy();
                    // The reader gets up to a second more to collect output still in the pipe.
                    reader.join(1000);
                    out.put("output", new String(collected.toByteArray(), "UTF-8"));
                    out.put("code", done ? p.exitValue() : -1);
                    out.put("timedOut", !done);
                } catch (Exception e) {
                    try { out.put("error", e.toString()); } catch (JSONException ignored) {}
                } finally {
                    // Ends a process left running by an error and closes its pipes.
                    if (p != null) p.destroy();
                }
                js("OPPC_onCheck(" + JSONObject.quote(callbackId) + "," + out.toString() + ")");
            }}).start();
        }

        // ---- kiosk control ----
        @JavascriptInterface
        public void setKiosk(boolean on) {
            // Saved first so the next resume agrees; the policy calls themselves run on the main
            // thread.
            prefs.edit().putBoolean("kiosk", on).apply();
            ui.post(new Runnable() { public void run() { applyKiosk(); } });
        }

        @JavascriptInterface
        public void setFullscreen(final boolean on) {
            prefs.edit().putBoolean("fullscreen", on).apply();
            ui.post(new Runnable() { public void run() {
                // Turning fullscreen off sets plain visibility, which clears the immersive and
                // hide flags.
                if (on) hideSystemBars();
                else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }});
        }

        /** Give the phone back: leave kiosk, drop device-owner, forget kiosk-on. */
        @JavascriptInterface
        public String releasePhone() {
            try {
                leaveKiosk();
                // Ownership is dropped only after leaveKiosk has used it, and kiosk is stored as
                // off so no later resume tries to pin again.
                if (isDeviceOwner()) dpm().clearDeviceOwnerApp(getPackageName());
                prefs.edit().putBoolean("kiosk", false).apply();
                return "{}";
            } catch (Exception e) { return err(e); }
        }

        /** Opens an Android settings panel: wifi, bluetooth, home, or the main settings. */
        @JavascriptInterface
        public void openAndroidSettings(final String which) {
            ui.post(new Runnable() { public void run() {
                // Any other value, null included, opens the main settings screen.
                String action = "wifi".equals(which) ? Settings.ACTION_WIFI_SETTINGS
                        : "bluetooth".equals(which) ? Settings.ACTION_BLUETOOTH_SETTINGS
                        : "home".equals(which) ? Settings.ACTION_HOME_SETTINGS
                        : Settings.ACTION_SETTINGS;
                try {
                    startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // Shown when no activity accepts the intent; the guard skips it if the page
                    // has no toast function.
                    js("window.toast && toast('Android settings are not available right now.')");
                }
            }});
        }

        @JavascriptInterface
        public void showSoftKeyboard() {
            ui.post(new Runnable() { public void run() {
                // The WebView takes focus first so the input method attaches to it.
                web.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(web, 0);
            }});
        }
    }

    /**
     * Polls exitValue every 25 ms, treating IllegalThreadStateException as still running. With
     * wallMs 2000 it gives up after about 2000 to 2025 ms; with 0 it checks once, then at most
     * once more after a sleep.
     */
    private static boolean waitFor(Process p, int wallMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + wallMs;
        while (true) {
            try { p.exitValue(); return true; } catch (IllegalThreadStateException ignored) {}
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(25);
        }
    }
}
