package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Key store labels of the KeyStore kernel: where the key lives (TEE, software, StrongBox) and its algorithm.
 * An AAID is bound to one label.
 */
public enum KsLabel {
    NNL_KS_UAF(Alg.EC, Storage.TEE),
    NNL_KS_SFT_UAF(Alg.EC, Storage.SOFTWARE),
    NNL_KS_SFT_RSA_UAF(Alg.RSA, Storage.SOFTWARE),
    NNL_KS_RSA_UAF(Alg.RSA, Storage.TEE),
    NNL_KS_SE_UAF(Alg.EC, Storage.STRONGBOX),
    NNL_KS_SE_RSA_UAF(Alg.RSA, Storage.STRONGBOX),
    NNL_KS_WATCH_UAF(Alg.EC, Storage.WATCH);

    /**
     * Signature algorithm of the keys.
     */
    public enum Alg {
        EC((byte) 1, 64, "EC", "SHA256withECDSA"),
        RSA((byte) 2, 256, "RSA", "SHA256withRSA");

        private final byte calId;
        private final int signatureSize;
        final String keyAlgorithm;
        final String signatureAlgorithm;

        Alg(byte calId, int signatureSize, String keyAlgorithm, String signatureAlgorithm) {
            this.calId = calId;
            this.signatureSize = signatureSize;
            this.keyAlgorithm = keyAlgorithm;
            this.signatureAlgorithm = signatureAlgorithm;
        }

        public byte getCalId() {
            return calId;
        }

        /**
         * @return size of the raw signature in bytes
         */
        public int getSignatureSize() {
            return signatureSize;
        }
    }

    enum Storage {
        TEE,
        SOFTWARE,
        STRONGBOX,
        WATCH
    }

    private final Alg alg;
    private final Storage storage;

    KsLabel(Alg alg, Storage storage) {
        this.alg = alg;
        this.storage = storage;
    }

    public static KsLabel byName(String name) {
        return valueOf(name);
    }

    public Alg getAlg() {
        return alg;
    }

    public boolean isStrongBox() {
        return storage == Storage.STRONGBOX;
    }

    /**
     * A label is supported when the device has its key storage: StrongBox labels need a StrongBox,
     * TEE labels a hardware key store, software labels are used when there is none, the watch label needs a watch.
     *
     * @param context application context
     * @return true if keys of this label can be made on this device
     */
    public boolean isSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hardwareKeystore = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || pm.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
        boolean watch = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);

        switch (storage) {
            case STRONGBOX:
                return !watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
            case TEE:
                return !watch && hardwareKeystore;
            case SOFTWARE:
                return !watch && !hardwareKeystore;
            case WATCH:
            default:
                return watch;
        }
    }
}
