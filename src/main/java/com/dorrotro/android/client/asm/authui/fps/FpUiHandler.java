/*
 * Runs one fingerprint authentication session through the platform FingerprintManager and shows
 * its progress in an icon and a status text. startListening starts a session only when fingerprint
 * hardware is present and at least one fingerprint is enrolled. The manager then calls back into
 * this object, which updates the views and passes success, non-matches and errors on to the
 * caller's Callback. Help and not-recognized messages appear in the warning color and go back to
 * the hint after 1600 ms. stopListening sets the cancelled flag before it cancels, so the error
 * that follows is ignored, while other cancellation errors are retried up to five times.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FpUiHandler extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView fingerprintIcon;
    private final TextView statusView;
    /**
     * Signal for the current session. It is null before startListening and after stopListening,
     * and stopListening uses that to tell whether a session is active.
     */
    private CancellationSignal cancellationSignal;
    private final Callback callback;

    /**
     * Set by stopListening so that the cancellation error it causes is not reported as a failure.
     */
    private boolean cancelled;

    /**
     * Counts automatic restarts after cancellation errors in this session; each startListening
     * resets it to zero.
     */
    private int retryCount = 0;

    /**
     * Kept so that a retry in onAuthenticationError restarts with the same crypto object.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    public FpUiHandler(ImageView fingerprintIcon, TextView status, Callback callback) {
        this.fingerprintManager = fingerprintIcon.getContext().getSystemService(FingerprintManager.class);
        this.fingerprintIcon = fingerprintIcon;
        this.statusView = status;
        this.callback = callback;
    }

    public interface Callback {
        void onAuthenticated(FingerprintManager.AuthenticationResult result);
        void onAuthenticationFailed();
        void onError(int errorCode);
    }

    /**
     * Restores the default hint text, hint color and fingerprint icon. It is posted on statusView,
     * so it runs on that view's thread.
     */
    private final Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.nnl_hint_color, null));
            statusView.setText(UiConfig.getText(statusView.getContext(), UIConfigTags.LEVELS_FINGERPRINT_VIEW,
                    "native_fingerprint_hint", R.string.nnl_asm_native_fps_hint));
            fingerprintIcon.setImageResource(R.drawable.nnl_asm_native_fps_ic);
        }
    };

    private void showError(CharSequence error) {
        fingerprintIcon.setImageResource(R.drawable.nnl_asm_native_fps_ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(R.color.nnl_warning_color, null));
        // Removing any pending reset first restarts the delay. For example, a second error at 1000
        // ms keeps its message until 2600 ms instead of being cleared at 1600 ms.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
        // Speaks the message to screen reader users, because the text changes without the view
        // taking focus.
        statusView.announceForAccessibility(error);
    }

    /**
     * Help messages reuse the error display but never reach the callback, so the session keeps
     * running.
     */
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated(result);
    }

    public void startListening(FingerprintManager.CryptoObject crytoObject)
    {
        // If this check fails, nothing starts and no callback is ever invoked.
        if(fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            this.cryptoObject = crytoObject;
            // Creates a new signal for each session, because a cancelled CancellationSignal stays
            // cancelled.
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            retryCount = 0;
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            fingerprintIcon.setImageResource(R.drawable.nnl_asm_native_fps_ic);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(UiConfig.getText(fingerprintIcon.getContext(), UIConfigTags.LEVELS_FINGERPRINT_VIEW,
                "native_fingerprint_not_recognized", R.string.nnl_asm_native_fps_not_recognized));
        // Only notifies the caller. The platform keeps listening after a non-match, so no restart
        // is needed here.
        callback.onAuthenticationFailed();
    }

    public void stopListening()
    {
        if(cancellationSignal != null)
        {
            // Set before cancel(), because the platform then reports FINGERPRINT_ERROR_CANCELED,
            // and the check in onAuthenticationError must see this flag.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
            if (!cancelled) {
                // With retryCount at 4, a cancel error restarts authentication and sets it to 5;
                // the next cancel error goes to callback.onError. Any other error code is reported
                // at once.
                if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED && retryCount < 5) //try again
                {
                    retryCount++;
                    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
                } else {
                    callback.onError(errMsgId);
                }
            }
    }

}
