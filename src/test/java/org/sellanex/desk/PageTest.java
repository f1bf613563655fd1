/*
 * Checks that ui/index.html and the bridge agree in both directions. Every OPPC.name( call in the
 * page must name a @JavascriptInterface method of MainActivity.Bridge, and every such method must
 * be called somewhere in the page. The page must also define each callback the activity sends to
 * it as script.
 */
package org.sellanex.desk;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page, held to the bridge it talks to and the calls the activity makes. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void pageReachesEveryBridgeMethodAndDefinesEveryCallback() throws Exception {
        MainActivity activity = Host.launch().get();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getAssets().open("ui/index.html")) {
            in.transferTo(bytes);
        }
        String page = bytes.toString("UTF-8");

        Set<String> bridge = new HashSet<>();
        for (Method m : MainActivity.Bridge.class.getDeclaredMethods()) {
            // Only annotated methods can be reached from the page, so other methods are left out
            // of the set.
            if (m.isAnnotationPresent(JavascriptInterface.class)) bridge.add(m.getName());
        }
        // Each word followed by an opening parenthesis after OPPC. is one call; a name missing
        // from the bridge fails with that name as the message.
        Matcher call = Pattern.compile("OPPC\\.(\\w+)\\(").matcher(page);
        while (call.find()) assertTrue(call.group(1), bridge.contains(call.group(1)));
        // The reverse check: an annotated method the page never calls fails, named in the message.
        for (String method : bridge) assertTrue(method, page.contains("OPPC." + method + "("));
        for (String callback : new String[] {"OPPC_onData", "OPPC_onExit", "OPPC_onCheck",
                "OPPC_onBack", "OPPC_onKeyboard", "toast"}) {
            assertTrue(callback, page.contains("function " + callback + "("));
        }
    }
}
