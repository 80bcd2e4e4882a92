/*
 * Shows the fingerprint dialog, either as a bottom sheet or as a plain themed dialog, chosen by
 * FingerprintUIConfig. When FpActivity has set a CryptoObject, it starts FpUiHandler listening
 * with it. Fingerprint callbacks and the cancel and fallback buttons only record an outcome in
 * `result` and dismiss the dialog. The outcome reaches the activity in onPause, which stops
 * listening and passes `result` and `authenticationResult` to FpActivity.onCompleted. FpActivity
 * must call the setters before the view is created, because onCreateView reads them.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.app.Dialog;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorrotro.android.client.asm.authui.fps.databinding.NnlAsmNativeFpsDialogContainerBinding;
import com.dorrotro.android.client.asm.json.FingerprintUIConfig;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UIConfigTags;
import com.dorrotro.android.client.utils.UiConfig;
import com.dorrotro.android.client.utils.ViewWrapper;

public class FpAuthUiFragment extends BottomSheetDialogFragment implements TextView.OnEditorActionListener,
    FpUiHandler.Callback {

  private static final String TAG = "FpAuthUiFragment";

  private String descriptionText = null;
  private String fallbackTitle = null;

  /**
   * SYSTEM_CANCELED is what gets reported when the fragment pauses before any callback or button
   * sets another value, for example when the activity itself is paused.
   */
  private IMatcher.RESULT result = IMatcher.RESULT.SYSTEM_CANCELED;
  private FingerprintManager.CryptoObject cryptoObject = null;
  private FingerprintManager.AuthenticationResult authenticationResult = null;
  private FpUiHandler uiHandler = null;
  NnlAsmNativeFpsDialogContainerBinding binding;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog ret;
    // The bottom-sheet choice is read again in onViewCreated to expand the sheet.
    if (FingerprintUIConfig.get(getContext()).useBottomSheetDialog) {
      ret = super.onCreateDialog(savedInstanceState);
    } else {
      setStyle(DialogFragment.STYLE_NORMAL, R.style.NNLFPDialogTheme);
      ret = new Dialog(getActivity(), getTheme());
    }

    FpActivity activity = (FpActivity)getActivity();
    // Lock-screen window flags are added only when show-when-locked was requested and the keyguard
    // is locked at the moment the dialog is created.
    if (activity.isShowWhenLocked() && activity.isKeyguardLocked()) {
      ret.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    return ret;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = NnlAsmNativeFpsDialogContainerBinding.inflate(inflater, container, false);
    new ViewWrapper(binding.getRoot()).onShow();
    binding.okCancelButton.setOnClickListener((view) -> {
      onCancelClicked(view);
    });

    // Without a crypto object, no listening starts. The dialog shows the no-template message with
    // an OK button, and USER_NOT_ENROLLED stands as the result unless a button click replaces it.
    if (cryptoObject == null) {
      result = IMatcher.RESULT.USER_NOT_ENROLLED;
      binding.includedFpsDialog.fingerprintStatus.setText(UiConfig.getText(getContext(), UIConfigTags.LEVELS_FINGERPRINT_VIEW, "native_fingerprint_no_fp_template", R.string.nnl_asm_native_fps_no_fp_template));
      binding.okCancelButton.setText(R.string.nnl_asm_native_fps_ok);
      descriptionText = UiConfig.getText(getContext(), UIConfigTags.LEVELS_FINGERPRINT_VIEW, "native_fingerprint_error_description", R.string.nnl_asm_native_fps_error_description);
    } else {

      // A fallback title that is null or only whitespace leaves the fallback button without a
      // click handler.
      if (fallbackTitle != null && !fallbackTitle.trim().isEmpty()) {
        binding.fallbackButton.setText(fallbackTitle);
        binding.fallbackButton.setOnClickListener((view) -> {
			  onFallbackClicked(view); });

      }

      binding.okCancelButton.setText(R.string.nnl_asm_native_fps_cancel);
      uiHandler = new FpUiHandler(
          binding.includedFpsDialog.fingerprintIcon,
          binding.includedFpsDialog.fingerprintStatus,
          this
      );

      // Listening starts here and is stopped in onPause.
      uiHandler.startListening(cryptoObject);
    }

    getDialog().setTitle(UiConfig.getText(getContext(), UIConfigTags.LEVELS_FINGERPRINT_VIEW, "fingerprint_title", R.string.nnl_asm_native_fps_title));
    // Shows either the text FpActivity set or the error description chosen in the no-crypto
    // branch.
    binding.includedFpsDialog.fingerprintDescription.setText(descriptionText);
    return binding.getRoot();
  }

  /**
   * A dismiss failure is caught as a RuntimeException and only logged, so the surrounding callback
   * or onPause still finishes.
   */
  private void dismissSafely() {
    try {
      dismiss();
    } catch (RuntimeException re) {
      Logger.e(TAG, "Fail to dismiss FP dialog", re);
    }
  }

  @Override
  public void onAuthenticated(FingerprintManager.AuthenticationResult authResult) {
    if (getActivity() != null) {
      ((FpActivity)getActivity()).resetInactivityTimer();
    }

    // The AuthenticationResult is kept until onPause, where FpActivity takes its CryptoObject.
    result = IMatcher.RESULT.SUCCESS;
	  authenticationResult = authResult;
    dismissSafely();
  }

  @Override
  public void onError(int errMsgId) {
    Logger.e(TAG, "Fingerprint returned error code: " + errMsgId);
    if (getActivity() != null) {
      ((FpActivity)getActivity()).resetInactivityTimer();
    }

    // Both FINGERPRINT_ERROR_LOCKOUT and FINGERPRINT_ERROR_LOCKOUT_PERMANENT map to USER_LOCKOUT.
    // USER_CANCELED maps to CANCEL, CANCELED maps to SYSTEM_CANCELED, and any other code maps to
    // ERRORAUTH.
    switch (errMsgId) {
      case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
        result = IMatcher.RESULT.USER_LOCKOUT;
        break;

      case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
        result = IMatcher.RESULT.CANCEL;
        break;

      case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
        //happens when lock works or user put device to sleep
        result = IMatcher.RESULT.SYSTEM_CANCELED;
        break;

      case FpMatcher.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
        result = IMatcher.RESULT.USER_LOCKOUT;
        break;
      default:
        result = IMatcher.RESULT.ERRORAUTH;
    }

    dismissSafely();
  }

  @Override
  public void onAuthenticationFailed() {
    if (getActivity() != null) {
      ((FpActivity)getActivity()).resetInactivityTimer();
    }
    // A rejected finger does not change `result` or dismiss the dialog; it only reveals the
    // fallback button.
    binding.fallbackButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause() {
    Logger.v(TAG, "onPause");
    super.onPause();
    FpActivity activity = (FpActivity)getActivity();
    // Before the activity's window is attached, a pause neither stops listening nor reports.
    if (!activity.mAttachedToWindow) {
      return;
    }

    if (uiHandler != null) {
      uiHandler.stopListening();
    }

    // onCompleted also finishes the activity; the dismiss afterwards closes the dialog.
    activity.onCompleted(result, authenticationResult);
    dismissSafely();

  }

  @Override
  public void onStart() {
    super.onStart();

    // In `hide` mode the dialog is hidden while listening started in onCreateView continues. In
    // `no_icon` mode the icon is made INVISIBLE, so it keeps its layout space.
    switch (FingerprintUIConfig.get(getContext()).currentDevice().mode) {
      case hide:
        getDialog().hide();
        break;
      case no_icon:
        binding.includedFpsDialog.fingerprintIcon.setVisibility(View.INVISIBLE);
        break;
      default:
        break;
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (FingerprintUIConfig.get(getContext()).useBottomSheetDialog) {
      // Runs on every global layout pass, so the sheet is forced back to fully expanded with no
      // peek height each time.
      view.getViewTreeObserver().addOnGlobalLayoutListener((() -> {

        // Expand the bottom sheet fully, with no peek height.
        BottomSheetDialog d = (BottomSheetDialog)getDialog();
        FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setPeekHeight(0);

      }));
    }

    // Clears the background of the container around the fragment's root view.
    View rootView = (View)getView().getParent();
    rootView.setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // Consumes the GO action and does nothing else; every other action is left unhandled.
    if (actionId == EditorInfo.IME_ACTION_GO) {
      handled = true;
    }

    return handled;
  }

  /**
   * Calls dismiss directly instead of dismissSafely, so a failure here propagates. CANCEL then
   * reaches the activity through onPause.
   */
  private void onCancelClicked(View view) {
    result = IMatcher.RESULT.CANCEL;
    dismiss();
  }

  private void onFallbackClicked(View view) {
    result = IMatcher.RESULT.FALLBACK;
    dismiss();
  }

  /**
   * Only takes effect if called before onCreateView.
   */
  public void setFallbackTitle(String fallbackTitle) {
    this.fallbackTitle = fallbackTitle;
  }

  public void setDescriptionText(String descriptionText) {
    this.descriptionText = descriptionText;
  }

  public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
    this.cryptoObject = cryptoObject;
  }
}
