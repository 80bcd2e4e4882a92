/*
 * Supplies the multi-processor with a fresh tracker for each detected barcode, and every tracker
 * shares the one listener given here.
 */
package com.dorrotro.android.client.oobsdk.vision;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class QRTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final QRTracker.QRUpdateListener listener;

    QRTrackerFactory(QRTracker.QRUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new QRTracker(listener);
    }
}
