/*
 * Runs a camera preview that decodes QR codes and hands each decoded value either to OobReceiver
 * as configuration or to OOBHandlerActivity as a message. onAttach caches the host activity,
 * onCreateView inflates the views and builds the idle timer and motion detector, and onResume
 * starts scanning once camera permission is granted or asks for it. A 180-second idle timeout
 * stops the preview and reports switchOff. Each motion callback restarts the preview and the
 * timeout, reporting switchOn only when leaving the idle state. onPause tears all of this down,
 * and the next onResume rebuilds the preview.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorrotro.android.client.oobsdk.IScannerStateChangeListener;
import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.oobsdk.vision.databinding.QrCaptureBinding;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

/**
 * POST_NOTIFICATIONS in PERMISSIONS only exists from API 33, which is why the class is limited to
 * that level.
 */
@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
public final class ScanQRFragment extends Fragment implements QRTracker.QRUpdateListener {
    /**
     * Told when the scanner is turned off by the idle timeout and turned back on by motion.
     */
    public interface IScannerStateChangeListener {
        void switchOff();
        void switchOn();
    }

    /**
     * Both are requested in one call, but onRequestPermissionsResult only checks index 0, the
     * camera result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};

    private QrCaptureBinding binding;

    private IScannerStateChangeListener stateChangeListener = null;
    // Timer switching off the scanner when the app is idle. Created in onCreateView.
    private AppIdleTimer idleTimer = null;
    private MotionDetector motionDetector = null;
    private Activity activity = null;
    // Whether the scanner is currently switched on
    private boolean scannerActive = true;
    // Whether the permissions have already been requested automatically
    private boolean permissionRequested = false;

    /**
     * Returns silently when Play services are usable; otherwise shows the platform's resolution
     * dialog for the returned status code.
     */
    public static void checkGoogleApiAvailability(Activity activity) {
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS)
            return;
        GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 9001).show();
    }

    public static Fragment createScannerFragment(IScannerStateChangeListener stateChangeListener) {
        return new ScanQRFragment().setStateChangeListener(stateChangeListener);
    }

    /**
     * Only the first call with no rationale pending requests directly. Later calls, or any call
     * where a rationale applies, make a tap on the top layout request again. Example: denied on
     * first resume, so permissionRequested is true and the next resume installs the tap handler.
     */
    private void requestCameraPermission() {
        Logger.w("ScanQRFragment", "Camera permission is not granted. Requesting permission");
        // We have to ask for the permission. In case if user declined before, give a hint. Otherwise request.
        if (!permissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            permissionRequested = true;
            requestPermissions(PERMISSIONS, 0);
            return;
        }
        binding.topLayout.setOnClickListener(this::requestPermissionsOnClick);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Cached so callbacks can use the activity; startScanning and onCreateView bail out while
        // it is null.
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observers are stopped first, then the preview is stopped and deleted; startScanning
        // creates a fresh one on the next resume.
        motionDetector.stopListening();
        idleTimer.cancelTimer();
        binding.preview.stop();
        binding.preview.delete();
    }

    @Override
    public void onQRDetected(Barcode barcode) {
        // Let the receiver handle configuration codes; otherwise pass the message to the handler activity.
        if (!OobReceiver.instance().processConfig(getContext(), barcode.displayValue)) {
            Intent intent = new Intent(activity.getApplicationContext(), OOBHandlerActivity.class);

            // To avoid app duplicates - assume this way we ask Android reuse the same instance if it
            // has already been created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Allows starting the activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The raw decoded text travels with its type so the handler activity can process it.
            intent.putExtra("process_message", barcode.displayValue);
            intent.putExtra("message_type", OobReceiver.MessageType.OOB_QR_CODE);

            activity.startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as denied, and the hint
        // text explains the missing permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Logger.d("ScanQRFragment", "Camera permission is not granted");
            binding.tvScannerhint.setText(UiConfig.getText(activity, UIConfigTags.LEVELS_SCANNER_VIEW, "scan_permission", R.string.nnl_appsdk_hms_scan_permission_missing));
        } else {
            startScanning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check for the camera permission before accessing the camera.  If the permission is not granted yet, request it.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container or host activity no view is built, so binding and the observers stay
        // unset.
        if (container == null || activity == null) {
            return null;
        }

        binding = QrCaptureBinding.inflate(inflater, container, false);
        new ViewWrapper(binding.getRoot()).onShow();

        // Create state observers.
        idleTimer = new AppIdleTimer(() -> {
            // The preview is only stopped, not deleted, so a later motion callback can start it
            // again.
            if (null != stateChangeListener) stateChangeListener.switchOff();
            scannerActive = false;
            binding.preview.stop();
        });
        motionDetector = new MotionDetector(activity.getApplicationContext(), () -> {
            // The switchOn notice fires only on the inactive-to-active transition, but every
            // callback restarts the preview and the timer, so motion keeps postponing the timeout.
            if (!scannerActive) {
                scannerActive = true;
                if (null != stateChangeListener) stateChangeListener.switchOn();
            }
            binding.preview.start();
            idleTimer.restartTimer();
        });
        return binding.getRoot();
    }

    private void startScanning() {
        if (activity == null) {
            return;
        }
        // Detection is limited to QR codes, and each tracked barcode is routed through
        // QRTrackerFactory back to onQRDetected.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(activity).setBarcodeFormats(Barcode.QR_CODE).build();

        final QRTrackerFactory qrTrackerFactory = new QRTrackerFactory(this);
        MultiProcessor.Builder<Barcode> builder = new MultiProcessor.Builder<>(qrTrackerFactory);
        barcodeDetector.setProcessor(builder.build());
        binding.preview.create(barcodeDetector);
        binding.preview.start();

        // Timer and motion listening start after the preview so their callbacks always find a
        // created preview.
        idleTimer.restartTimer();
        motionDetector.startListening();
    }

    //===== Event handlers =====
    private void requestPermissionsOnClick(View view) {
        requestPermissions(PERMISSIONS, 0);
    }

    /**
     * Returns this so it can be chained after construction, as createScannerFragment does.
     */
    public ScanQRFragment setStateChangeListener(IScannerStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
        return this;
    }
}
