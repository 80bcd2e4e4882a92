/*
 * Forwards each newly tracked barcode to a listener when the Mobile Vision tracker first reports
 * it; later updates or losses of that item are not passed on.
 */
package com.dorrotro.android.client.oobsdk.vision;

import androidx.annotation.UiThread;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class QRTracker extends Tracker<Barcode> {
    public interface QRUpdateListener {
        @UiThread
        void onQRDetected(Barcode barcode);
    }

    private final QRUpdateListener listener;

    QRTracker(QRUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        listener.onQRDetected(item);
    }
}
