/*
 * Hosts the fingerprint prompt for a register or authenticate operation started by FpMatcher. It
 * reads the action, texts and lock-screen flag from the intent extras, and takes the Signature and
 * lockout flag from the ActivityParams passed as incoming ActivityInOutParams data. It then either
 * reports USER_LOCKOUT at once or adds FpAuthUiFragment with a CryptoObject wrapping that
 * Signature. Results from the fragment, the back button, the inactivity timer and keyguard changes
 * all go through onCompleted, which stores an ActivityStarterResult with
 * ActivityInOutParams.setResult and finishes. The inactivity timer starts in onResume, is
 * restarted by the fragment on each fingerprint event, and stops in onPause.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityInOutParams;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ITimeoutListener;
import com.dorrotro.android.client.utils.InactivityTimer;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;

import java.security.Signature;

public class FpActivity extends FragmentActivity implements ITimeoutListener {

	private static final String TAG = "FpActivity";
	private static final String FPS_FRAGMENT_TAG = "FPSFragment";
	
	public final static String KEY_FPS_ACTION = "FPS_ACTION";
	public static final String KEY_IN_TRANSACTION_TEXT = "TRANS_TEXT";
	public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
	public static final String KEY_FALLBACK_TEXT = "KEY_FALLBACK_TEXT";
	public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";
	/**
	 * Becomes true once the window is attached and never goes back to false. Both this activity's
	 * onPause and the fragment's onPause report a result only after it is set, so a pause before
	 * attachment ends nothing.
	 */
	public boolean mAttachedToWindow = false;

	private InactivityTimer inactivityTimer;

	/**
	 * Crosses the intent as its ordinal. ACTION_MAX is the default when the extra is absent, and
	 * it makes onCreate return without showing any UI.
	 */
	public enum FPS_ACTION {
		REGISTER,
		AUTHENTICATE,
		ACTION_MAX
	}; 


	private FPS_ACTION action;
	private String transactionText = null;
	private Signature signature;

	private String fallbackText = null;
	private String promptText = null;
	private boolean showWhenLocked = false;


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Logger.i(TAG, "onAttachedToWindow");
		mAttachedToWindow = true;
	}

	@Override
	public void onBackPressed()
	{
		Logger.v(TAG, "onBackPressed");
		// Back press ends the flow with CANCEL rather than just closing the activity, so a result
		// is stored before finish.
		onCompleted(IMatcher.RESULT.CANCEL, null);
	}

	@TargetApi(23)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSDKConfig config = AppSDKConfig.getInstance(this);
		// This activity is passed as the timer's ITimeoutListener; onTimeOut reports TIMEOUT.
		inactivityTimer = new InactivityTimer(this, config.get(AppSDKConfig.Key.inactivityTimeout).getAsInt());

		fallbackText = getIntent().getStringExtra(KEY_FALLBACK_TEXT);
		promptText = getIntent().getStringExtra(KEY_PROMPT_TEXT);
		// The flag is only ever set from this extra. It turns off the cancel-on-keyguard checks in
		// onPause and onResume, and lets the fragment's dialog add lock-screen window flags.
		if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
			showWhenLocked = true;
			ShowWhenLocked.enable(this);
		}

		setContentView(R.layout.nnl_asm_native_fps_activity_main);

		Intent intent = this.getIntent();

		// When ActivityInOutParams rejects the creation, nothing below runs and no fragment is
		// added.
		if (!ActivityInOutParams.onActivityCreate(this))
		{
			return;
		}

		//obtains appropriate fingerprint action from extras
		int itemIndex = intent.getIntExtra(KEY_FPS_ACTION, FPS_ACTION.ACTION_MAX.ordinal());
		// Maps the ordinal back to the enum; for example, an extra of 1 from
		// FpMatcher.authenticate gives AUTHENTICATE.
		this.action = FPS_ACTION.values()[itemIndex];
		if (FPS_ACTION.ACTION_MAX.equals(this.action)){
			return;
		}
		this.transactionText = intent.getStringExtra(KEY_IN_TRANSACTION_TEXT);
		if (this.transactionText != null){
			Logger.d(TAG,"Transaction Text: " + this.transactionText);
		}


		Logger.d(TAG, "Starting Identify and Sign Action");
		// FpMatcher passes its ActivityParams to startActivityForResult. userLockedOut was filled
		// in by the error callback of its earlier FingerprintManager.authenticate call.
		FpMatcher.ActivityParams params = (FpMatcher.ActivityParams) ActivityInOutParams.getIncomingData(this);
		this.signature = params.signature;
		if (this.signature == null) {
			Logger.e(TAG, "Signature crypto object is null");
			return;
		}

		// A recorded lockout ends the flow before any fragment is shown.
		if (params.userLockedOut) {
			Logger.e(TAG, "FPMatcher.UserLockout");
			onCompleted(IMatcher.RESULT.USER_LOCKOUT, null);
		} else {
			showAuthenticationFragment();
		}
	}

	/**
	 * Read by onPause, onResume and the fragment's onCreateDialog.
	 */
	boolean isKeyguardLocked() {
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardLocked();
	}


	@TargetApi(23)
	public void onCompleted (IMatcher.RESULT result, FingerprintManager.AuthenticationResult authenticationResult) {

		FpMatcher.ActivityStarterResult fpsResult = new FpMatcher.ActivityStarterResult();
		fpsResult.Result = result;

		// SUCCESS is kept only when a CryptoObject came back; otherwise it becomes ERRORAUTH.
		// Every other result passes through with a null cryptoObject.
		if (result == IMatcher.RESULT.SUCCESS) {
			if (authenticationResult != null && authenticationResult.getCryptoObject() != null) {
				fpsResult.cryptoObject = authenticationResult.getCryptoObject();
			} else {
				fpsResult.Result = IMatcher.RESULT.ERRORAUTH;
				fpsResult.cryptoObject = null;
			}
		}

		// The result must be stored before finish so the caller receives it.
		ActivityInOutParams.setResult(this, fpsResult);
		finish();
	}


	@Override
	public void onPause() {
		Logger.v(TAG, "onPause");
		super.onPause();

		inactivityTimer.stop();

		// Case : lock the phone using power button while FP Sign dialog is opened.
		if (!showWhenLocked) { // If the activity shows on lock screen no need to cancel
			// Without show-when-locked, any pause after window attachment ends the flow with
			// SYSTEM_CANCELED, as does a pause while the keyguard is up.
			if (isKeyguardLocked() || mAttachedToWindow)
			{
				// The system's keyguard is displayed while the dialog is active, so cancel and dismiss it.
				onCompleted(IMatcher.RESULT.SYSTEM_CANCELED, null);
			}
		}
	}

	/**
	 * Shows the authentication fragment once the fingerprint permission has been granted.
	 * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 0 with a grant in the first slot shows the fragment; any other outcome
		// is only logged.
		if (requestCode == 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Logger.d(TAG, "FPS permission granted, performing authentication");
			showAuthenticationFragment();
		} else {
			Logger.d(TAG, "FPS permission not granted");
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		inactivityTimer.start();

		// Coming back while the keyguard is locked cancels the flow unless the activity was asked
		// to show over the lock screen.
		if (isKeyguardLocked() && showWhenLocked==false) {
			onCompleted(IMatcher.RESULT.CANCEL, null);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Show the sign/register fragment and pass it the crypto object and the prompt texts.
	 */
	private void showAuthenticationFragment() {
		Logger.d(TAG, "showAuthenticationFragment");
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reuses a fragment already added under the tag instead of adding a second one. The commit
		// is asynchronous, so the setters below run before the fragment's onCreateView reads their
		// values.
		FpAuthUiFragment fragment = (FpAuthUiFragment) fragmentManager.findFragmentByTag(FPS_FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new FpAuthUiFragment();
			fragmentManager.beginTransaction().add(fragment, FPS_FRAGMENT_TAG).commit();
		}

		// Each call wraps the same Signature in a new CryptoObject.
		FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(signature);
		fragment.setCryptoObject(crypto);

		// Description precedence: the caller's prompt text, then the register default, then the
		// transaction default when transaction text exists, and otherwise the sign-in default. The
		// fallback title is applied only in that last sign-in branch.
		if (this.promptText != null && !this.promptText.isEmpty()) {
			fragment.setDescriptionText(this.promptText);
		} else {
			if (FPS_ACTION.REGISTER.equals(this.action)) {
				fragment.setDescriptionText(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_FIDO_VIEW, "method_message_register", R.string.nnl_asmsdk_uaf_reg_default_prompt));
			} else {
				if (this.transactionText != null) {
					fragment.setDescriptionText(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_METHODS_VIEW, "method_message_transaction", R.string.nnl_asmsdk_uaf_trans_default_prompt));
				} else {
					fragment.setDescriptionText(UiConfig.getText(getApplicationContext(), UIConfigTags.LEVELS_METHODS_VIEW, "method_message_sign_in", R.string.nnl_asmsdk_uaf_auth_default_prompt));
					if (this.fallbackText != null) {
						fragment.setFallbackTitle(this.fallbackText);
					}
				}
			}
		}
	}

	@Override
	public void onTimeOut() {
		onCompleted(IMatcher.RESULT.TIMEOUT, null);
	}

	/**
	 * Called by the fragment on success, error and failed match to restart the inactivity
	 * countdown.
	 */
	public void resetInactivityTimer() {
		inactivityTimer.start();
	}

	boolean isShowWhenLocked() {
		return showWhenLocked;
	}
}
