/*
 * Provides static helpers that check whether the camera permission is granted and request it from
 * an Activity or a Fragment, both with request code 0.
 */
package com.dorrotro.android.client.oobsdk.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

@TargetApi (Build.VERSION_CODES.M)
public final class PermissionManager {

    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    // Throws on every call, so no instance can be made even though the constructor is public.
    public PermissionManager() {
        throw new AssertionError();
    }

    public static boolean hasCameraPermissions(@NonNull final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermissions(@NonNull final Activity activity) {
        // Activity.requestPermissions exists only from API 23, which matches the TargetApi
        // annotation; the result reaches the caller's onRequestPermissionsResult with request code
        // 0.
        activity.requestPermissions(CAMERA_PERMISSIONS, 0);
    }

    public static void requestCameraPermissions(@NonNull final Fragment fragment) {
        fragment.requestPermissions(CAMERA_PERMISSIONS, 0);
    }
}
