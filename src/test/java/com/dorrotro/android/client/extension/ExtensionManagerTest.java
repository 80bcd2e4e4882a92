/*
 * Runs extension processors the way one message pass does, start then finish on one ExtensionList,
 * and checks the extensions they add. The processors come either from ExtensionLoader, which
 * builds them from the AppSDKConfig modes, or from a list made in the test. Tests set modes
 * through configure, and tearDown clears them. ExtensionLoader's static instance is reset by
 * reflection before each test, so each test's config is read afresh.
 */
package com.dorrotro.android.client.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.FreshProcess;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtensionManagerTest {
    /**
     * Every mode a test here may set. tearDown sets each one back to null.
     */
    private static final AppSDKConfig.Key[] MODES = {AppSDKConfig.Key.sendJailBreakRiskSignal, AppSDKConfig.Key.sendMetrics,
            AppSDKConfig.Key.sendLocation, AppSDKConfig.Key.sendWifiSSID, AppSDKConfig.Key.sendPlayIntegrity,
            AppSDKConfig.Key.sendSafetyNet, AppSDKConfig.Key.customExtensions};

    private Application app;

    /** A processor named in customExtensions. */
    public static class CustomProcessor implements IExtensionProcessor {
        public CustomProcessor(Context context) {
        }

        @Override
        public void finish(IExtensionList extList, HashMap<ExtProcParamKey, String> params) {
            extList.addExtension("test.custom", params.get(ExtProcParamKey.EXT_OP_TYPE), false);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        // the loader keeps the processors it loaded once
        Field loader = ExtensionLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
    }

    @After
    public void tearDown() {
        for (AppSDKConfig.Key key : MODES) {
            AppSDKConfig.getInstance(app).set(key, null);
        }
    }

    private void configure(AppSDKConfig.Key key, String json) {
        AppSDKConfig.getInstance(app).set(key, JsonParser.parseString(json));
    }

    /** Runs the processors as AppSDK2 does for one pass and returns the extensions they added. */
    private ExtensionList run(List<IExtensionProcessor> processors, String opType) {
        HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
        params.put(IExtensionProcessor.ExtProcParamKey.EXT_OP_TYPE, opType);
        ExtensionList extensions = new ExtensionList();
        ExtensionManager manager = new ExtensionManager(processors);
        manager.start(extensions, params, ActivityProxy.createFromAppContext(app, false));
        manager.finish(extensions, params);
        return extensions;
    }

    private static String data(ExtensionList extensions, String id) {
        IExtension extension = extensions.getExtension(id);
        return extension == null ? null : extension.getData();
    }

    @Test
    public void configuredSignalsAreAddedToTheMessage() {
        configure(AppSDKConfig.Key.sendJailBreakRiskSignal, "\"always\"");
        configure(AppSDKConfig.Key.sendMetrics, "\"always\"");
        configure(AppSDKConfig.Key.sendLocation, "\"always\"");
        // A per-pass setting: the SSID is sent on init passes and not on finish passes.
        configure(AppSDKConfig.Key.sendWifiSSID, "{\"init\": \"always\", \"finish\": \"never\"}");
        // Grants location and Wi-Fi permissions and fakes an enabled GPS provider and a connected
        // Wi-Fi network named BranchWifi, so each signal has data to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("BranchWifi");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Before the tags change, the device is not seen as jailbroken. Setting test-keys build
        // tags then makes the signal report it.
        assertFalse(new JailBreakRiskSignal(app).isDeviceJailbroken());
        ShadowBuild.setTags("test-keys");

        ExtensionList init = run(ExtensionLoader.getInstance(app).loadExtensions(), "init");

        assertEquals("{\"isJailbroken\":true,\"status\":0}", data(init, "dorrotro.uaf.jailbreak"));
        assertEquals("\"BranchWifi\"", data(init, "dorrotro.wifi.ssid"));
        // no Play services here: the location signal reports them missing
        assertEquals("{\"status\":3}", data(init, "dorrotro.uaf.location"));
        // The metrics data must equal the Gson form of the Tabulator report, taken after the pass.
        assertEquals(new Gson().toJson(Tabulator.getInstance().getReport(app)),
                data(init, "dorrotro.metrics"));
        // A second pass with op type finish leaves the SSID out.
        assertNull(data(run(ExtensionLoader.getInstance(app).loadExtensions(), "finish"), "dorrotro.wifi.ssid"));
    }

    @Test
    public void attestationsAnswerAsOnADeviceWithoutPlayServices() {
        configure(AppSDKConfig.Key.sendPlayIntegrity, "\"always\"");
        configure(AppSDKConfig.Key.sendSafetyNet, "\"always\"");

        // The processors are given directly, and PlayIntegrity gets a fixed nonce supplier.
        ExtensionList extensions = run(List.of(new PlayIntegrity(app, () -> "nonce"), new SafetyNetHelper(app)), "protocol");

        assertEquals("p", data(extensions, "dorrotro.play.integrity"));
        assertEquals("p", data(extensions, "fido.uaf.safetynet"));
    }

    @Test
    public void customExtensionIsLoadedAndAnUnknownClassSkipped() {
        configure(AppSDKConfig.Key.customExtensions,
                "[\"no.such.Extension\", \"" + CustomProcessor.class.getName() + "\"]");

        List<IExtensionProcessor> processors = ExtensionLoader.getInstance(app).loadExtensions();

        // The unknown class name is skipped rather than failing the load. The list holds six
        // processors, CustomProcessor among them.
        assertEquals(6, processors.size());
        // An init pass shows that CustomProcessor ran and received the op type.
        assertEquals("init", data(run(processors, "init"), "test.custom"));
    }
}
