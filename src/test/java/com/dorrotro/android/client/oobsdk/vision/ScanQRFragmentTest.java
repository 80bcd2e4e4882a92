/*
 * Tests ScanQRFragment inside a plain FragmentActivity: what a detected QR code does, how a camera
 * permission denied for good is handled on resume, and switching the scanner off when idle and on
 * when the accelerometer reports motion. startScanner adds the fragment to a container and records
 * its on and off callbacks in states. Detections are fed straight to trackers made by
 * QRTrackerFactory, with no camera involved. A QR holding a JSON object is stored as the custom
 * config, and other text starts OOBHandlerActivity.
 */
package com.dorrotro.android.client.oobsdk.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.oobsdk.IScannerStateChangeListener;
import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.FreshProcess;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanQRFragmentTest {

    @Before
    public void resetStatics() {
        FreshProcess.reset();
    }
    /**
     * Scanner state changes in order, each as on or off.
     */
    private final List<String> states = new ArrayList<>();

    private ScanQRFragment startScanner(FragmentActivity activity) {
        FrameLayout container = new FrameLayout(activity);
        // The fragment is added to view id 1, so the container needs that id before the commit.
        container.setId(1);
        activity.setContentView(container);
        ScanQRFragment fragment = (ScanQRFragment) ScanQRFragment.createScannerFragment(new IScannerStateChangeListener() {
            @Override
            public void switchOff() {
                states.add("off");
            }

            @Override
            public void switchOn() {
                states.add("on");
            }
        });
        // commitNow attaches the fragment synchronously, so its start-up, including any permission
        // request, has run when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
        return fragment;
    }

    private static Barcode qr(String value) {
        Barcode barcode = new Barcode();
        // Only displayValue is filled in; the other fields keep their defaults.
        barcode.displayValue = value;
        return barcode;
    }

    @Test
    public void detectedConfigIsKeptAndAnyOtherQrOpensTheHandler() {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScanQRFragment fragment = startScanner(activity);
        // without the camera permission the scanner asks for it
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        Barcode config = qr("{\"version\":\"7\"}");
        // onNewItem runs the detection handling directly for this barcode, without a camera frame.
        new QRTrackerFactory(fragment).create(config).onNewItem(0, config);
        assertEquals("7", OobReceiver.instance().getCustomConfig(app).get("version").getAsString());
        // A config QR starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Barcode oob = qr("https://rp.example.com|a|b64oobdata");
        // Other text opens the handler activity with the QR code message type.
        new QRTrackerFactory(fragment).create(oob).onNewItem(1, oob);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OOBHandlerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://rp.example.com|a|b64oobdata", started.getStringExtra(OobReceiver.PROCESS_MESSAGE));
        assertEquals(OobReceiver.MessageType.OOB_QR_CODE, started.getSerializableExtra(OobReceiver.MESSAGE_TYPE));
    }

    @Test
    public void cameraPermissionDeniedForGoodIsNotAskedForOnEveryResume() {
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        startScanner(controller.get());
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());

        // the system denies the request at once and the screen resumes
        controller.pause();
        // The request is answered by hand with the result intent the permission flow reads, using
        // the names taken from the request and denial results.
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        controller.resume();
        // After resume the denied permission is not requested again.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void idleScannerSwitchesOffAndMotionSwitchesItOn() {
        Application app = RuntimeEnvironment.getApplication();
        // With the camera granted, the scanner starts without asking first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer has to be registered before the fragment starts so it can listen for
        // motion.
        sensors.addSensor(accelerometer);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        startScanner(activity);

        // Three minutes pass on the main looper with no motion, and exactly one off is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(List.of("off"), states);

        // One event with non-zero acceleration switches the scanner back on before this call
        // returns.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.0f, 0.0f, 0.0f}).build());
        assertEquals(List.of("off", "on"), states);
    }
}
