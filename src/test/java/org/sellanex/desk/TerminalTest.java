/*
 * Tests terminal sessions started through the bridge, each under an id. A session's output reaches
 * the page as OPPC_onData calls carrying base64 text, and its end as an OPPC_onExit call with the
 * exit code. The output helper decodes and joins one session's data calls from the scripts
 * Host.awaitScript returns, and waitFor polls until a session has printed a given text. The tests
 * cover echo and exit order, window size, signals, a command that cannot start, and ending
 * sessions by close, by reusing an id and by destroying the activity.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.util.Arrays;
import java.util.HashMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Terminal sessions through ptybridge. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * The environment as a JSON object, given to every session started here; it sets only PATH.
     */
    private static final String ENV = "{\"PATH\":\"/usr/bin:/bin\"}";
    private ActivityController<MainActivity> controller;
    private MainActivity.Bridge oppc;
    private String home;

    @Before
    public void launch() {
        controller = Host.launch();
        oppc = Host.bridge(controller.get());
        home = controller.get().getFilesDir() + "/home";
    }

    /** What the page was sent for the session, decoded. */
    private static String output(String scripts, String id) {
        StringBuilder text = new StringBuilder();
        // Matches each OPPC_onData("id",'...') call for this id, with the base64 text in single
        // quotes; the decoded chunks are appended in the order they were sent.
        Matcher m = Pattern.compile("OPPC_onData\\(\"" + id + "\",'([^']*)'\\)").matcher(scripts);
        while (m.find()) text.append(new String(Base64.decode(m.group(1), Base64.DEFAULT)));
        return text.toString();
    }

    private String start(String id, String argv, int cols, int rows) {
        // argv is a JSON array of strings; every session starts in the home folder.
        return oppc.startSession(id, argv, home, cols, rows, ENV);
    }

    @Test
    public void shellEchoesInputThenReportsItsExitAfterTheLastOutput() throws Exception {
        assertEquals("{}", start("t", "[\"/bin/sh\"]", 80, 24));
        // The empty quotes split the typed text, so the terminal's echo of the line shows he''llo,
        // and hello can only come from the command's output.
        oppc.write("t", "echo he''llo\n");
        waitFor("t", "hello");
        oppc.write("t", "echo bye; exit 3\n");
        String scripts = Host.awaitScript("OPPC_onExit(\"t\",3)");
        assertTrue(output(scripts, "t").contains("bye"));
        // The last data call comes before the exit call, so the exit is reported only after all
        // output.
        assertTrue(scripts.lastIndexOf("OPPC_onData") < scripts.indexOf("OPPC_onExit"));
    }

    @Test
    public void windowSizeIsSetAtStartAndByResize() throws Exception {
        start("s", "[\"/bin/sh\"]", 100, 30);
        oppc.write("s", "stty size\n");
        // stty size prints rows then columns, so 100 columns and 30 rows read 30 100.
        waitFor("s", "30 100");
        oppc.resize("s", 50, 20);
        oppc.write("s", "stty size\n");
        waitFor("s", "20 50");
    }

    @Test
    public void signalReachesTheForegroundProgram() throws Exception {
        start("k", "[\"sleep\",\"30\"]", 80, 24);
        // Gives sleep time to start before it is signalled.
        Thread.sleep(200);
        oppc.signal("k", 2);
        // Signal 2 is SIGINT; a program killed by it is reported as 128 + 2 = 130.
        Host.awaitScript("OPPC_onExit(\"k\",130)");
    }

    @Test
    public void aCommandThatCannotStartSaysWhyAndEndsWith127() throws Exception {
        start("n", "[\"no-such-command\"]", 80, 24);
        String scripts = Host.awaitScript("OPPC_onExit(\"n\",127)");
        // 127 is the shell's code for a command that cannot be run, and the output names the
        // command.
        assertTrue(output(scripts, "n").contains("no-such-command"));
    }

    @Test
    public void closeReuseAndDestroyEndSessions() throws Exception {
        // Each call on an id with no session must do nothing and not throw.
        oppc.write("unknown", "x");
        oppc.resize("unknown", 1, 1);
        oppc.signal("unknown", 2);
        oppc.close("unknown");

        start("c", "[\"sleep\",\"30\"]", 80, 24);
        oppc.close("c");
        // close ends the session, and its exit is still reported to the page.
        Host.awaitScript("OPPC_onExit(\"c\",");

        start("r", "[\"sleep\",\"30\"]", 80, 24);
        start("r", "[\"/bin/sh\"]", 80, 24);
        // Starting id r again ends the sleep that held it, and that exit is reported.
        Host.awaitScript("OPPC_onExit(\"r\",");
        // An earlier session under the same id that ends only now leaves the new one in place.
        new Session("r", new Userland(controller.get()), Arrays.asList("/bin/true"), home, 80, 24,
                new HashMap<String, String>(), controller.get());
        // The session built by hand runs /bin/true under id r and exits with 0; r then still takes
        // writes, so that exit did not remove the shell now under r.
        Host.awaitScript("OPPC_onExit(\"r\",0)");
        oppc.write("r", "echo still''here\n");
        waitFor("r", "stillhere");

        start("d", "[\"sleep\",\"30\"]", 80, 24);
        // Destroying the activity ends sessions that are still running, and each exit is reported.
        controller.pause().stop().destroy();
        Host.awaitScript("OPPC_onExit(\"d\",");
    }

    private static void waitFor(String id, String text) throws InterruptedException {
        // Each awaitScript call can itself wait up to 10 s; this deadline bounds the whole polling
        // loop around it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!output(Host.awaitScript("OPPC_onData(\"" + id + "\""), id).contains(text)) {
            if (System.currentTimeMillis() > deadline) fail(id + " never printed " + text);
            Thread.sleep(20);
        }
    }
}
