/*
 * Checks how the location extension processor answers a server request when Play services are
 * absent, by driving the loaded extension processors through one start/finish pass per call of
 * run. Each test writes the sendLocation setting to AppSDKConfig before a pass, and tearDown
 * clears it again. setUp calls FreshProcess.reset before taking the application, so each test
 * begins from the same process state.
 */
package com.dorrotro.android.client.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private Application app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The setting lives on the shared AppSDKConfig instance, so without this the value a test
        // set would still be there in the next test.
        AppSDKConfig.getInstance(app).set(AppSDKConfig.Key.sendLocation, null);
    }

    /** Runs the SDK's processors as AppSDK2 does for one pass over the server's extensions. */
    private ExtensionList run(ExtensionList extensions) {
        HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
        // The operation type is init on every pass, and the same params map goes to both start and
        // finish.
        params.put(IExtensionProcessor.ExtProcParamKey.EXT_OP_TYPE, "init");
        // A new manager is built on each call, so separate passes share no manager state.
        ExtensionManager manager = new ExtensionManager(ExtensionLoader.getInstance(app).loadExtensions());
        // start must come before finish on the same list; the list returned is the one passed in,
        // now holding whatever the processors added or replaced.
        manager.start(extensions, params, ActivityProxy.createFromAppContext(app, false));
        manager.finish(extensions, params);
        return extensions;
    }

    @Test
    public void withoutPlayServicesTheServersRequestIsAnsweredWithoutAskingOrAPosition() {
        // a position is known, but the app holds no location permission
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a fix, so a missing position in the answer cannot
        // come from the device having none.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        shadowOf(lm).simulateLocation(location);
        // With silently and no server request, the first pass must add no location extension at
        // all.
        AppSDKConfig.getInstance(app).set(AppSDKConfig.Key.sendLocation, JsonParser.parseString("\"silently\""));

        assertNull(run(new ExtensionList()).getExtension("dorrotro.uaf.location"));

        AppSDKConfig.getInstance(app).set(AppSDKConfig.Key.sendLocation, JsonParser.parseString("\"requested\""));
        ExtensionList request = new ExtensionList();
        // The server's request carries empty data; the assertions below show it is answered rather
        // than passed through.
        request.addExtension("dorrotro.uaf.location", "", false);

        ExtensionList answered = run(request);

        // the server's request is replaced by the answer: Play services missing, no position, nobody asked
        assertEquals(1, answered.getExtensions().size());
        // This is an exact match, so the answer holds only the status field and no coordinates,
        // although a fix was simulated.
        assertEquals("{\"status\":3}", answered.getExtension("dorrotro.uaf.location").getData());
        // No activity was started, so nothing was put on screen to ask the user.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A later pass with no request adds nothing, so the answer is given once and not repeated.
        assertNull(run(new ExtensionList()).getExtension("dorrotro.uaf.location"));
    }
}
