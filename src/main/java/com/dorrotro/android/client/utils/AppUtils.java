package com.dorrotro.android.client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Application identity helpers.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Hash algorithm of the facet ID.
     */
    public enum Algorithm {
        SHA1("SHA-1", "android:apk-key-hash:"),
        SHA256("SHA-256", "android:apk-key-hash-sha256:");

        private final String digestName;
        private final String prefix;

        Algorithm(String digestName, String prefix) {
            this.digestName = digestName;
            this.prefix = prefix;
        }
    }

    private static Signature signature;

    private AppUtils() {
    }

    /**
     * Sets the signing certificate used for this application's facet ID (instead of its first signature).
     * @param sig signing certificate
     */
    public static synchronized void setSignature(Signature sig) {
        signature = sig;
    }

    /**
     * Sets the signing certificate used for this application's facet ID.
     * @param sig signing certificate as hex string (as {@link Signature#toCharsString()})
     */
    public static synchronized void setSignature(String sig) {
        signature = sig != null ? new Signature(sig) : null;
    }

    /**
     * Computes the FIDO facet ID of an Android application: "android:apk-key-hash:" followed by the
     * base64 encoded hash of its signing certificate.
     * @param context context
     * @param packageName application package, null for this application
     * @param algorithm hash algorithm
     * @return facet ID, null if the package or its signature is not found
     */
    public static String computeFacetID(Context context, String packageName, Algorithm algorithm) {
        Signature sig = null;
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        if (packageName.equals(context.getPackageName())) {
            synchronized (AppUtils.class) {
                sig = signature;
            }
        }
        try {
            if (sig == null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures == null || info.signatures.length == 0) {
                    Logger.e(TAG, "No signature for " + packageName);
                    return null;
                }
                sig = info.signatures[0];
            }
            MessageDigest md = MessageDigest.getInstance(algorithm.digestName);
            byte[] hash = md.digest(sig.toByteArray());
            return algorithm.prefix + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Package not found: " + packageName);
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "Digest not available: " + algorithm.digestName);
        }
        return null;
    }
}
