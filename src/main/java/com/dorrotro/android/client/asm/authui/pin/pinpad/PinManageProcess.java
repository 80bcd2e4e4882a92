package com.dorrotro.android.client.asm.authui.pin.pinpad;

/**
 * Receives the events of the pin pad.
 */
public interface PinManageProcess {
    void onCancel();

    void onEnter(String enteredPin);

    void onKeyDown();
}
