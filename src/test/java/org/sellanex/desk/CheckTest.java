/*
 * Tests the bridge's runCheck, which runs a Python file with given input under a wall-clock limit.
 * Each test writes a script into the home folder with writeFile and calls the private check
 * helper. The helper starts the run and waits through Host.awaitScript until the page is sent an
 * OPPC_onCheck call for that id, then parses its JSON argument. The cases are stdin input and exit
 * code, a stopped run, an output cap and a path outside storage.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Python checks with input and a wall-clock limit. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    private MainActivity.Bridge oppc;
    private String home;

    @Before
    public void launch() {
        MainActivity activity = Host.launch().get();
        oppc = Host.bridge(activity);
        home = activity.getFilesDir() + "/home";
    }

    private JSONObject check(String id, String file, String input, int wallMs) throws Exception {
        // The last argument is the environment as a JSON object, here setting HOME to the home
        // folder.
        oppc.runCheck(id, file, input, wallMs, "{\"HOME\":\"" + home + "\"}");
        String call = "OPPC_onCheck(\"" + id + "\",";
        // awaitScript returns every script sent so far, joined by new lines, so each line is
        // scanned for this id's callback; distinct ids keep the results of different checks apart.
        for (String script : Host.awaitScript(call).split("\n")) {
            if (script.startsWith(call)) {
                // Cuts the call prefix and the final closing parenthesis, leaving the JSON object:
                // OPPC_onCheck("c1",{...}) gives {...}.
                return new JSONObject(script.substring(call.length(), script.length() - 1));
            }
        }
        throw new AssertionError(call);
    }

    @Test
    public void checkRunsThePythonFileWithTheInput() throws Exception {
        oppc.writeFile(home + "/add.py",
                "import sys\nprint(sum(int(n) for n in sys.stdin.read().split()))\nsys.exit(2)\n");
        JSONObject result = check("c1", home + "/add.py", "2 3 4", 10000);
        assertEquals("9\n", result.getString("output"));
        // The script calls sys.exit(2) after printing, so code is the process exit status, not a
        // success flag.
        assertEquals(2, result.getInt("code"));
        assertFalse(result.getBoolean("timedOut"));
    }

    @Test
    public void aCheckOverItsTimeIsStopped() throws Exception {
        oppc.writeFile(home + "/slow.py", "import time\nprint('start', flush=True)\ntime.sleep(30)\n");
        long started = System.currentTimeMillis();
        JSONObject result = check("c2", home + "/slow.py", "", 500);
        // The script would sleep 30 s against a 500 ms limit, so finishing within 10 s shows it
        // was stopped rather than waited out.
        assertTrue(System.currentTimeMillis() - started < 10000);
        assertTrue(result.getBoolean("timedOut"));
        assertEquals(-1, result.getInt("code"));
        // Output printed before the stop is kept; flush=True makes sure it left Python before the
        // sleep.
        assertEquals("start\n", result.getString("output"));
    }

    @Test
    public void outputPastTheCapIsCutButTheRunEnds() throws Exception {
        oppc.writeFile(home + "/loud.py", "print('x' * 300000)\n");
        JSONObject result = check("c4", home + "/loud.py", "", 5000);
        assertFalse(result.getBoolean("timedOut"));
        assertEquals(0, result.getInt("code"));
        // The script prints 300000 characters plus a new line; a result of at least 200000 but
        // under 300000 characters shows the output was cut, while the run still ended normally
        // with code 0.
        assertTrue(result.getString("output").length() >= 200000);
        assertTrue(result.getString("output").length() < 300000);
    }

    @Test
    public void aFileOutsideStorageGivesAnError() throws Exception {
        JSONObject result = check("c3", "/tmp/x.py", "", 1000);
        // /tmp lies outside the app's files folder, so the check returns an error instead of
        // running.
        assertTrue(result.getString("error").contains("outside"));
    }
}
