package com.dorrotro.android.host;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's run inside Robolectric (see {@link Start}); it reads what to start from system properties. */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    static final String ENTRY = "host.entry";
    static final String EXTRAS = "host.extras";

    @Test
    public void run() {
        // the device's Android Keystore provider
        AndroidKeyStoreProvider.install();
        AppHost host = new AppHost();
        host.start(AppHost.intent(System.getProperty(ENTRY), System.getProperty(EXTRAS)));
        // The defaults are a 120 s timeout and 5 s of quiet. describe() prints either the result
        // or the screen the app waits on.
        host.run(Long.getLong("host.timeout", 120000), Long.getLong("host.quiet", 5000));
        System.out.println(host.describe());
    }
}
