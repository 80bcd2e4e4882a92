/*
 * Sets up the fingerprint authenticator selector only when the device can support it. The
 * constructor checks the API level, and then either the BiometricManager result or the fingerprint
 * system feature. On any failed check it logs a warning and returns without calling init.
 * Otherwise it calls init in KSUtils.AkMode.FP mode. The permission callback only logs whether
 * request code 0 was granted.
 */
package com.dorrotro.android.client.asm.akselector.fps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.descriptor.fps.FpAuthDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

public class FpAkSelector extends GenericAKSelector implements ActivityCompat.OnRequestPermissionsResultCallback {

    @TargetApi(Build.VERSION_CODES.M)
    public FpAkSelector(Context context,
                        ProtocolType p,
                        IAuthenticatorDescriptor akDescriptor,
                        IMatcher m,
                        IAuthenticatorDescriptor.AAIDInfo aaidInfo) {

        // Below Marshmallow, init is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // BiometricManager is used only on Q and later, and only when
            // FpAuthDescriptor.useBiometric allows it; every other case falls back to the package
            // feature check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FpAuthDescriptor.useBiometric(context)) {

                BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
                if (biometricManager == null) {
                    Logger.w("FpAkSelector", "BiometricManager not supported on the system, disabling the ASM");
                    return;
                }

                int result;
                // On R and later, only BIOMETRIC_STRONG authenticators count; on Q, the
                // no-argument canAuthenticate is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                } else {
                    result = biometricManager.canAuthenticate();
                }

                // Only these two results stop setup; any other result still reaches init, for
                // example none enrolled or hardware temporarily unavailable.
                if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                    Logger.w("FpAkSelector", "Biometric hardware not detected, disabling the ASM");
                    return;
                }
                if (result == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
                    Logger.w("FpAkSelector", "The sensor's strength can currently only meet BIOMETRIC_WEAK");
                    return;
                }

            } else {
                // Reached on M through P, or on newer versions when biometric use is not selected.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    Logger.w("FpAkSelector", "Fingerprint hardware not detected, disabling the ASM");
                    return;
                }
            }

            init(context, p, akDescriptor, m, KSUtils.AkMode.FP, aaidInfo);

        } else {
            Logger.w("FpAkSelector", "Android version should be Marshmallow or above, disabling the ASM");
            return;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only logs the result; it does not start an authentication itself.
        if (requestCode == 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.d("FpAkSelector", "FPS permission granted, performing authentication");
        } else {
            Logger.d("FpAkSelector", "FPS permission not granted");

        }
    }
}
