/*
 * Hosts a full-size SurfaceView and runs a back-facing Mobile Vision camera source into it. create
 * builds the source for a detector, first reading a preview size and frame rate from the first
 * listed camera if they are not yet known. Both start and the surface's creation go through
 * startCamera, which runs only when a source exists, the surface is ready and the camera is not
 * already running. A display rotation change stops and restarts the source, and delete releases it
 * and turns off the rotation watcher.
 */
package com.dorrotro.android.client.oobsdk.vision.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;

/**
 * Displays a {@link SurfaceView}. The {@link SurfaceView} used to show preview frames.
 */
public class CameraSourcePreview extends ViewGroup {

    private final Context appContext;
    private final SurfaceView surfaceView;
    /**
     * Enabled in create and disabled in delete, so rotation restarts only happen while a source
     * exists.
     */
    private final OrientationEventListener orientationListener;

    private CameraSource cameraSource = null;
    private boolean surfaceReady = false;
    /**
     * Guards against starting twice; cleared by stop, delete and create.
     */
    private boolean cameraStarted = false;

    // Preview size and fps, queried from the first camera on the first create
    private int previewWidth = -1;
    /**
     * Both stay -1 until the whole query succeeds, so a failed query is retried on the next
     * create.
     */
    private int previewHeight = -1;
    private float requestedFps = 15.0f;
    /**
     * Starts at 0, so the first orientation event seen under any other display rotation triggers a
     * restart.
     */
    private int displayRotation = 0;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context.getApplicationContext();
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
        orientationListener = new OrientationEventListener(appContext) {
            public void onOrientationChanged(int orientation) {
                // Orientation events arrive on every tilt; only a change in the display's rotation
                // value leads to a restart.
                int currentDisplayRotation = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (displayRotation != currentDisplayRotation) {
                    displayRotation = currentDisplayRotation;
                    // Stopping and starting reopens the source under the new rotation; start does
                    // nothing if the surface is not ready.
                    stop();
                    start();
                }
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Every child, here just the surface view, fills the whole area.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }

    public void start() {
        startCamera();
    }

    public void create(Detector<?> detector) {
        // Both -1 means no earlier create has stored a size, so the camera is queried; otherwise
        // the stored size and frame rate are reused.
        if (previewHeight < 0 && previewWidth < 0) {//don't have preview size
            CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                Logger.e("CameraSourcePreview", "error during getting the cam space");
                return;
            }
            try {
                String[] cameraIdList = manager.getCameraIdList();
                if (cameraIdList.length == 0) {
                    Logger.e("CameraSourcePreview", "camera Ids list is empty");
                    return;
                }

                String cameraId = cameraIdList[0];
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

                Range<Integer>[] arr = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (arr == null || arr.length == 0) {
                    Logger.e("CameraSourcePreview", "error during getting the fpsRange");
                    return;
                }
                // Uses the upper bound of the last listed range; for example, ranges [15,15] and
                // [7,30] give 30.
                requestedFps = arr[arr.length - 1].getUpper();

                StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                int[] formats = configurationMap.getOutputFormats();
                if (formats.length == 0) {
                    Logger.e("CameraSourcePreview", "error during getting the configuration");
                    return;
                }

                // Takes the sizes for the first listed output format and uses the first of them as
                // the preview size.
                Size[] sizes = configurationMap.getOutputSizes(formats[0]);

                Size suitableSize = sizes[0];
                if (suitableSize == null) {
                    Logger.e("CameraSourcePreview", "error during getting the suitableSize");
                    return;
                }
                previewHeight = suitableSize.getHeight();
                previewWidth = suitableSize.getWidth();
            } catch (CameraAccessException e) {
                Logger.e("CameraSourcePreview", e.getMessage(), e);
                return;
            }
        }
        this.cameraSource = new CameraSource.Builder(appContext, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(previewWidth, previewHeight)
                .setRequestedFps(requestedFps)
                .setAutoFocusEnabled(true)
                .build();

        orientationListener.enable();
        // The new source has not been started; start or the surface's creation will start it.
        cameraStarted = false;
    }

    public void delete() {
        // Nothing to release before create or after an earlier delete.
        if (cameraSource == null) return;
        orientationListener.disable();
        cameraSource.release();
        cameraSource = null;
        cameraStarted = false;
    }

    public void stop() {
        if (cameraSource == null) return;
        // Keeps the source so start can resume it; only delete releases it.
        cameraSource.stop();
        cameraStarted = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder surface) {
            // Set before startCamera so its readiness check passes.
            surfaceReady = true;
            startCamera();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder surface) {
            surfaceReady = false;
            // The preview cannot run without a surface; surfaceCreated restarts it.
            stop();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {//do nothing
        }
    }

    private void startCamera() {
        // All three checks make repeated calls from start, surface creation and rotation changes
        // harmless.
        if (cameraStarted || cameraSource == null || !surfaceReady) {
            return;
        }
        try {
            cameraSource.start(surfaceView.getHolder());
            // Set only after a successful start, so a failure from missing permission or I/O
            // leaves it false and a later call tries again.
            cameraStarted = true;
        } catch (SecurityException se) {
            Logger.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Logger.e("CameraSourcePreview", "Unable to start camera source.", e);
        }
    }
}
