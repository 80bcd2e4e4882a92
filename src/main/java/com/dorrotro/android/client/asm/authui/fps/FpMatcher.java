/*
 * Implements IMatcher by running the fingerprint UI in FpActivity. register and authenticate check
 * the KSMatcherInParams and call startFingerprintActivity. That method first probes for lockout
 * with FingerprintManager.authenticate, using an ActivityParams callback, then builds the
 * FpActivity intent from the operation, transaction text and extensions. It stores the outcome in
 * `starterResult`, which both callers read right after it returns. So that shared field only holds
 * the current call's result as long as the two steps follow each other. A Signature is returned
 * only on SUCCESS; other outcomes carry just the match result.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;

import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherOutParams;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.security.Signature;

@TargetApi(23)
public class FpMatcher implements IMatcher {

	private static final String TAG = "FpMatcher";

	private ActivityStarterResult starterResult;
	private final Context context;

	/**
	 * Compared against error codes in FpAuthUiFragment.onError and ActivityParams.
	 */
	public static final int FINGERPRINT_ERROR_LOCKOUT_PERMANENT = 9;

	public FpMatcher(Context context,ProtocolType protocolType) {
		this.context = context;
	}


	@Override
	public MatcherOutParams authenticate(MatcherInParams eInParams) {
		// Returns null instead of output params when no fingerprint is enrolled or no hardware is
		// found, so callers must handle null.
		if (isUserEnrolled() != EnrollState.ENROLLED) {
			Logger.e(TAG, "Fingerprint not enrolled");
			return null;
		}

		KSMatcherInParams inParams = (KSMatcherInParams)eInParams;
		// The cast is done before the check; a null input casts without error and then fails the
		// check.
		if (inParams == null || inParams.getSignatureObject() == null) {
			throw new InvalidParameterException("Invalid KeyMatcherInparams");
		}

		startFingerprintActivity(FpActivity.FPS_ACTION.AUTHENTICATE.ordinal(), inParams);

		Signature signature = null;
		// SUCCESS guarantees a non-null cryptoObject here, because startFingerprintActivity turns
		// SUCCESS without one into ERRORAUTH.
		if (this.starterResult.Result == IMatcher.RESULT.SUCCESS){
			signature = this.starterResult.cryptoObject.getSignature();
		} else {
			Logger.e(TAG, "Perform Fp Authentication failed");
		}

		return new KSMatcherOutParams.KSMatcherOutParamsBuilder()
				.setAuthSignature(signature) 
				.setMatchResult(this.starterResult.Result)
				.createKSMatcherOutParams(context);

	}

	@Override
	public void cancel() {
		// Cancellation is done from the UI fragment's cancel button.
	}

	@Override
	public EnrollState isUserEnrolled() {
		EnrollState result = EnrollState.NOT_ENROLLED;
		// Below API 23 this throws rather than reporting NOT_ENROLLED, so register and
		// authenticate throw too.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new IllegalStateException("Fingerprint is not supported on this version of Android");
		}

		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
		// A missing FingerprintManager or missing hardware gives NOT_ENROLLED, the same as
		// hardware with no enrolled fingerprints.
		if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
			if (fingerprintManager.hasEnrolledFingerprints()) {
				result = EnrollState.ENROLLED;
			}
		}

		return result;
	}

	@Override
	public boolean isUserIDValid(byte[] bytes) {
		return true;
	}

	@Override
	public MatcherOutParams register(MatcherInParams eInParams) {
		// Unlike authenticate, every RuntimeException here, including the
		// InvalidParameterException below, is logged and turned into a null return.
		MatcherOutParams result = null;
		try {
			Logger.i(TAG, "Creating Protected Key");

			KSMatcherInParams inParams = (KSMatcherInParams)eInParams;
			if (inParams == null || inParams.getSignatureObject() == null) {
				throw new InvalidParameterException("Invalid KeyMatcherInparams");
			}

			startFingerprintActivity(FpActivity.FPS_ACTION.REGISTER.ordinal(), inParams);

			Signature signature = null;
			if (this.starterResult.Result == IMatcher.RESULT.SUCCESS){
				signature = this.starterResult.cryptoObject.getSignature();
			} else {
				Logger.e(TAG, "Perform Fp Authentication failed");
			}


			result = new KSMatcherOutParams.KSMatcherOutParamsBuilder()
					.setAuthSignature(signature)
					.setMatchResult(this.starterResult.Result)
					.createKSMatcherOutParams(context);

		} catch (RuntimeException e) {
			Logger.e(TAG, "Key Generation failed",e);
		}

		return result;
	}

	@Override
	public MatcherSettingsOutParams settings(MatcherSettingsInParams matcherSettingsInParams) {
		// Settings are not supported; every call returns ERRORAUTH.
		return new MatcherSettingsOutParams(RESULT.ERRORAUTH);
	}

	@Override
	public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
		return new MatcherDefinedParamsClassList(KSMatcherInParams.class, KSMatcherOutParams.class, MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
	}

	//starts the fingerprint activity for the given operation and stores its result
	private void startFingerprintActivity(int operation, MatcherInParams matcherInParams) {

		// FpActivity is started through the caller's activity proxy, so a proxy without an
		// activity is rejected.
		if (!matcherInParams.getCallerActivityProxy().hasActivity()) {
			throw new IllegalArgumentException("Caller Activity is required for openning Fingerprint UI");
		}

		// Lockout errors reported to this callback are recorded in params and handed to the activity.
		ActivityParams params = new ActivityParams();

		FingerprintManager fp = this.context.getSystemService(FingerprintManager.class);
		try {
			// Runs with no crypto object, no cancellation signal and no handler. Any error it
			// reports lands in params.onAuthenticationError, which records a lockout for
			// FpActivity. A SecurityException is only logged, and the flow continues.
			fp.authenticate(null, null, 0, params, null);
		} catch (SecurityException e) {
			Logger.e(TAG,"mFingerprintManager.authenticate failed with an exception", e);
		}

		ActivityStarterResult result = new ActivityStarterResult();
		// ERRORAUTH is the default until the activity or the enrollment check replaces it.
		result.Result = RESULT.ERRORAUTH;

		//get the signature object
		params.signature = ((KSMatcherInParams) matcherInParams).getSignatureObject();
		//get the transaction text
		String transactionText = matcherInParams.getTransText();

		if (params.signature == null) {
			Logger.e(TAG, "Missing input parameters");
			result = null;
		} else {
			Intent intent = matcherInParams.getCallerActivityProxy().createIntent( FpActivity.class);

			intent.putExtra(FpActivity.KEY_FPS_ACTION, operation);
			intent.putExtra(FpActivity.KEY_IN_TRANSACTION_TEXT, transactionText);

			// The fallback and prompt extensions carry URL-safe, unpadded Base64 text, decoded
			// with the platform default charset. For showWhenLocked only the id counts, not the
			// data. Unknown ids are ignored.
			if (matcherInParams.getExtensions() != null) {
				for (Extension extension : matcherInParams.getExtensions()) {
					switch (extension.id) {
						case "dorrotro.fallback":
							intent.putExtra(FpActivity.KEY_FALLBACK_TEXT, new String(Base64.decode(extension.data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
							break;
						case "dorrotro.prompt":
							intent.putExtra(FpActivity.KEY_PROMPT_TEXT, new String(Base64.decode(extension.data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
							break;
						case "dorrotro.showWhenLocked":
							intent.putExtra(FpActivity.KEY_SHOW_WHEN_LOCKED, true);
					}
				}
			}


			Logger.i(TAG, "performFPSAuthenticator: Starting signing operation");

			//Case 1 - the user is not enrolled
			if (this.isUserEnrolled() == EnrollState.NOT_ENROLLED) {
				result.Result = RESULT.USER_NOT_ENROLLED;
			} else {
				result = (ActivityStarterResult) matcherInParams.getCallerActivityProxy().startActivityForResult(intent, params);

				// A missing result becomes a new ERRORAUTH result, and SUCCESS without a
				// CryptoObject becomes ERRORAUTH. Other failures such as CANCEL or TIMEOUT are
				// kept as returned.
				if (result == null || result.Result != RESULT.SUCCESS || result.cryptoObject == null) {
					Logger.e(TAG, "performFPSAuthenticator: Fp Authenticate operation failed");
					if (result == null) {
						result = new ActivityStarterResult();
						result.Result = RESULT.ERRORAUTH;
					} else if (result.Result == RESULT.SUCCESS) {
						result.Result = RESULT.ERRORAUTH;
					}
				}
			}

		}
		
		this.starterResult = result;
	}

	/**
	 * Serves both as the probe's authentication callback and as the data handed to FpActivity.
	 * `signature` is set by startFingerprintActivity, and FpActivity.onCreate reads both fields.
	 */
	public static class ActivityParams extends FingerprintManager.AuthenticationCallback {

		private static final String TAG = "FpMatcher";

		boolean userLockedOut = false;
		Signature signature;

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			Logger.e(TAG, "onAuthenticationError: " + errorCode +", " + errString);
			// Above Android N a permanent lockout also counts as locked out; on N and below only
			// FINGERPRINT_ERROR_LOCKOUT does. Each error overwrites the flag, so a later
			// non-lockout error clears it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				userLockedOut = (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FINGERPRINT_ERROR_LOCKOUT_PERMANENT);
			} else {
				userLockedOut = (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
			}
		}
	}

	/**
	 * Filled in by FpActivity.onCompleted. cryptoObject is set only when Result is SUCCESS.
	 */
	public static class ActivityStarterResult {
		public RESULT Result;
		FingerprintManager.CryptoObject cryptoObject;
	}

}
