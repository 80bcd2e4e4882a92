package com.dorrotro.android.client.oobsdk;

import com.dorrotro.android.client.oobsdk.vision.ScanQRFragment;

/**
 * Listener notified when the QR scanner is switched off (idle app) and on again (motion detected).
 * The methods are declared by {@link ScanQRFragment.IScannerStateChangeListener}, so listeners of
 * either name can be handed to the scanner.
 */
public interface IScannerStateChangeListener extends ScanQRFragment.IScannerStateChangeListener {
}
