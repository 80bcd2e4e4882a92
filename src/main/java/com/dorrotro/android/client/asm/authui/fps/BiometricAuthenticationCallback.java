package com.dorrotro.android.client.asm.authui.fps;

import android.annotation.TargetApi;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.CountDownTimer;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;

/**
 * Internal Authentication Callback of Native Biometrics for API 28 and up
 */
@TargetApi(28)
public class BiometricAuthenticationCallback extends BiometricPrompt.AuthenticationCallback {

	/**
	 * Matcher/result return value
	 */
	private final BiometricMatcher.BiometricResult biometricResult;

	/**
	 * Cancelation signal for Biometric API
	 */
	private CancellationSignal cancellationSignal;
	
	/**
	 * Timer for automatic cancelation of Biometrics
	 */
	private CountDownTimer timer;
	
	/**
	 * @param biometricResult Return value body
	 */
	BiometricAuthenticationCallback(BiometricMatcher.BiometricResult biometricResult) {
		this.biometricResult = biometricResult;
		cancellationSignal = new CancellationSignal();
	}

	/**
	 * Start automatic cancelation timer of Native Biometrics prompt
	 */
	void startTimer() {
		timer = new CountDownTimer(60000, 60000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				synchronized (biometricResult.semaphore) {
					if (cancellationSignal != null) {
						cancellationSignal.cancel();
						cancellationSignal = null;
					}
					Logger.d("Timer", "Time out: Biometric dialog is closed");
				}
			}
		}.start();
	}

	/**
	 * @see android.hardware.biometrics.BiometricPrompt.AuthenticationCallback#onAuthenticationError(int, CharSequence)
	 */
	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		super.onAuthenticationError(errorCode, errString);

		if (null != timer)
			timer.cancel();

		if (cancellationSignal != null) {
			cancellationSignal.cancel();
			cancellationSignal = null;
		}

		biometricResult.authSignature = null;
		switch (errorCode) {
			case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				biometricResult.matchResult = IMatcher.RESULT.AUTHENTICATOR_UNAVAILABLE;
				break;

			case 5:
				biometricResult.matchResult = IMatcher.RESULT.SYSTEM_CANCELED;
				break;

			case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
			case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
				biometricResult.matchResult = IMatcher.RESULT.USER_LOCKOUT;
				break;

			case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
				biometricResult.matchResult = IMatcher.RESULT.CANCEL;
				break;

			case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
				biometricResult.matchResult = IMatcher.RESULT.TIMEOUT;
				break;
			case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
				biometricResult.matchResult = IMatcher.RESULT.USER_NOT_ENROLLED;
				break;

			default:
				biometricResult.matchResult = IMatcher.RESULT.ERRORAUTH;
				break;
		}

		biometricResult.semaphore.release();
	}

	/**
	 * Called when a biometric is valid but not recognized.
	 */	
	@Override
	public void onAuthenticationFailed() {
		super.onAuthenticationFailed();

		if (null != timer) {
			timer.cancel();
			timer.start();
		}

		Logger.d("BiometricAuthenticationCallback", "timeout is restarted");
	}

	/**
	 * Called when a recoverable problem occurs during authentication.
	 * 
	 * @param help A human readable string that can be shown in a UI to guide the user.
	 */
	@Override
	public void onAuthenticationHelp(int ignored, CharSequence help) {
		super.onAuthenticationHelp(ignored, help);
	}

	/**
	 * Called when a biometric is recognized.
	 * 
	 * @param result An object containing authentication-related data.
	 */
	@Override
	public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
		super.onAuthenticationSucceeded(result);

		if (null != timer)
			timer.cancel();

		if (null != result.getCryptoObject()) {
			biometricResult.authSignature = result.getCryptoObject().getSignature();
		}

		biometricResult.matchResult = IMatcher.RESULT.SUCCESS;
		biometricResult.semaphore.release();
	}

	CancellationSignal getCancellationSignal() {
		return cancellationSignal;
	}
}
