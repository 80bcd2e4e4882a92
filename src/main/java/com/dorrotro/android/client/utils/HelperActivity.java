package com.dorrotro.android.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Invisible activity that asks the user for the location permission on behalf of an extension running in
 * the background (started with {@link ActivityProxy#startActivityForResult}); its result is true when granted.
 */
public class HelperActivity extends Activity {

    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ActivityInOutParams.onActivityCreate(this) || savedInstanceState != null)
            return;

        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        Logger.i("HelperActivity", "Location permission granted: " + granted);
        ActivityInOutParams.setResult(this, granted);
        finish();
    }
}
