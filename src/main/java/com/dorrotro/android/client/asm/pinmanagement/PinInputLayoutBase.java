/*
 * Keeps a digits-only PIN within a length range. It notifies a listener only when the length
 * crosses the minimum, and calls the subclass draw after every change with the old PIN, the new
 * PIN and any added digits.
 */
package com.dorrotro.android.client.asm.pinmanagement;

public abstract class PinInputLayoutBase {
    protected int mMinLength = 0;
    protected int mMaxLength = 0;
    protected PinStateChangeListener mListener = null;

    public String mPin = "";

    protected abstract void draw(String oldPin, String newPin, String added, boolean cancelled);

    public interface PinStateChangeListener {
        void onPinStateChange(boolean isValid);
    }

    public String getPin() {
        return mPin;
    }

    public PinInputLayoutBase setPinStateChangeListener(PinStateChangeListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Call this before input, since the default maximum of 0 trims every append to an empty PIN.
     * The fields are assigned before the check, so a rejected range stays stored.
     */
    public PinInputLayoutBase setRange(int minLength, int maxLength) {
        mMinLength = minLength;
        mMaxLength = maxLength;

        if (mMinLength > mMaxLength || mMinLength == 0) {
            throw new IllegalArgumentException("PIN range is invalid");
        }
        return this;
    }

    public void removeLastDigit() {
        if (mPin.length() == 0) {
            return;
        }
        String oldPin = mPin;
        mPin = mPin.substring(0, mPin.length() - 1);

        // The listener is notified only when this removal drops the length below the minimum.
        if (mListener != null && oldPin.length() >= mMinLength && mPin.length() < mMinLength ) {
            mListener.onPinStateChange(false);
        }

        draw(oldPin, mPin, null, false);
    }

    public void append(String str) {
        String oldPin = mPin;
        // Non-digits are stripped first, and the stripped text is what draw receives. For example,
        // with a range of 4 to 6 and the PIN "123", appending "4a5" gives "12345" and calls
        // onPinStateChange(true).
        str = str.replaceAll("[^0-9]","");
        mPin += str;

        if (mPin.length() > mMaxLength) {
            // Extra digits beyond the maximum are discarded, not rejected.
            mPin = mPin.substring(0, mMaxLength);
        }

        if (mListener != null && oldPin.length() < mMinLength && mPin.length() >= mMinLength ) {
            mListener.onPinStateChange(true);
        }

        draw(oldPin, mPin, str, false);
    }

    public void reset(boolean animate) {
        String oldPin = mPin;
        mPin = "";

        // A PIN that was already below the minimum was already invalid, so no second false is
        // sent.
        if (mListener != null && oldPin.length() >= mMinLength) {
            mListener.onPinStateChange(false);
        }

        draw(oldPin, mPin, null, animate);
    }
}
