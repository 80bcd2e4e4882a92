/*
 * Immutable holder for out-of-band details: an optional QR bitmap and its type, whether a push was
 * sent, the remaining time, and raw data. The constructor is package-private, so only this package
 * builds instances.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import android.graphics.Bitmap;

import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;

public class OobInformation {
    private final Bitmap qrImage;
    private final AppSDKPlus.QRType qrType;
    private final Long remainingTimeMillis;
    private final Boolean pushSent;
    private final String rawData;

    OobInformation(Bitmap qrImage, AppSDKPlus.QRType qrType, Boolean pushSent, Long remainingTimeMillis, String rawData) {
        this.qrImage = qrImage;
        this.qrType = qrType;
        this.pushSent = pushSent;
        this.remainingTimeMillis = remainingTimeMillis;
        this.rawData = rawData;
    }

    /**
     * Unboxes the stored Long, so a null value throws NullPointerException here. The same holds
     * for isPushSent with a null Boolean.
     */
    public long getRemainingTimeMillis() {
        return remainingTimeMillis.longValue();
    }

    public boolean isPushSent() {
        return pushSent.booleanValue();
    }

    public Bitmap getQrImage() {
        return qrImage;
    }

    public AppSDKPlus.QRType getQrType() { return qrType; }

    public String getRawData() {
        return rawData;
    }
}
