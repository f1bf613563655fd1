package org.sellanex.desk;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: DESK launched as its users launch it, with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        MainActivity.Bridge oppc = Host.bridge(activity);
        System.out.println("page: " + shadowOf(Host.web(activity)).getLastLoadedUrl());
        System.out.println("info(): " + oppc.info());
        System.out.println("status(): " + oppc.status());
    }
}
