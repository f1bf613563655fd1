/*
 * A Robolectric shadow of WebView that records each script given to evaluateJavascript, in order,
 * in the static scripts list, which Host.launch clears and Host.awaitScript reads.
 */
package org.sellanex.desk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the activity evaluates in the page, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * A copy-on-write list can be read and joined while another thread adds to it; it is static
     * and shared by every test, so each launch clears it.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
