/*
 * Builds the generic KeyStore kernel only when the device can show a biometric prompt; otherwise
 * the selector is left without a kernel. The checks run in the constructor in order: first the
 * Android version, then biometric hardware, queried through BiometricManager on Android 11 and up
 * and through package manager features below that.
 */
package com.dorrotro.android.client.asm.akselector.fps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

/**
 * Selects the KeyStore kernel for the unbound biometric authenticator: the key is not bound to the
 * biometric, the (weak) biometric prompt verifies the user before the key is used.
 */
public class UnboundBiometricAkSelector extends GenericAKSelector {

    public UnboundBiometricAkSelector(Context context,
                                      ProtocolType p,
                                      IAuthenticatorDescriptor akDescriptor,
                                      IMatcher m,
                                      IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        // Each early return skips init, so the kernel inherited from GenericAKSelector stays null
        // and getAuthenticatorKernel returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Logger.w("UnboundBiometricAkSelector", "Android version should be Pie or above, disabling the ASM");
            return;
        }

        // Android 9 and 10 fall to the feature check below, where any one of fingerprint, face or
        // iris is enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometricManager = context.getSystemService(BiometricManager.class);
            // Only a missing sensor disables the ASM; other canAuthenticate results, such as no
            // enrolled biometric, still let the kernel be built.
            if (biometricManager == null
                    || biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                Logger.w("UnboundBiometricAkSelector", "Biometric hardware not detected, disabling the ASM");
                return;
            }
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE)
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            Logger.w("UnboundBiometricAkSelector", "Biometric hardware not detected, disabling the ASM");
            return;
        }

        init(context, p, akDescriptor, m, KSUtils.AkMode.GENERIC, aaidInfo);
    }
}
