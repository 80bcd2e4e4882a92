/*
 * Binds the OTP prompt dialog layout to typed fields. inflate reads the layout resource and passes
 * the new root to bind. bind looks up nine required children by id beneath the LinearLayout root
 * and stores them in an instance whose fields never change. Lookups run in a fixed order and stop
 * at the first absent child, so a layout missing any of them fails at once with a
 * NullPointerException naming that id, and no partial binding is returned. Callers reach the views
 * through the public fields and place getRoot's view where it is shown.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class AdaptiveVerifyOtpPromptDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The cancel control in this layout is an ImageView, not a Button, so only View-level calls such
   * as click listeners apply to it.
   */
  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final Button btnResend;

  @NonNull
  public final EditText etOtpPromptOtp;

  @NonNull
  public final TextView tvAdaptiveData;

  @NonNull
  public final TextView tvOtpErrorMessage;

  @NonNull
  public final TextView tvOtpPromptTitle;

  @NonNull
  public final TextView tvVerifySendingOtpDesc;

  @NonNull
  public final TextView tvVerifySendingOtpSubDesc;

  private AdaptiveVerifyOtpPromptDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnCancel, @NonNull Button btnOk, @NonNull Button btnResend,
      @NonNull EditText etOtpPromptOtp, @NonNull TextView tvAdaptiveData,
      @NonNull TextView tvOtpErrorMessage, @NonNull TextView tvOtpPromptTitle,
      @NonNull TextView tvVerifySendingOtpDesc, @NonNull TextView tvVerifySendingOtpSubDesc) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.btnResend = btnResend;
    this.etOtpPromptOtp = etOtpPromptOtp;
    this.tvAdaptiveData = tvAdaptiveData;
    this.tvOtpErrorMessage = tvOtpErrorMessage;
    this.tvOtpPromptTitle = tvOtpPromptTitle;
    this.tvVerifySendingOtpDesc = tvVerifySendingOtpDesc;
    this.tvVerifySendingOtpSubDesc = tvVerifySendingOtpSubDesc;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdaptiveVerifyOtpPromptDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build LayoutParams for the root, so layout_ attributes
    // on the root that depend on a container are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdaptiveVerifyOtpPromptDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive the root's LayoutParams from
    // that parent without adding the root to it. The add happens separately below, so
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.adaptive_verify_otp_prompt_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdaptiveVerifyOtpPromptDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // Each step sets id before its lookup, so after a break id still holds the id that was not
    // found. If several children are missing, the first in this order is reported. A root that is
    // not a ViewGroup makes the first lookup return null.
    missingId: {
      id = R.id.btn_cancel;
      ImageView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      Button btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btn_resend;
      Button btnResend = ViewBindings.findChildViewById(rootView, id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.et_otp_prompt_otp;
      EditText etOtpPromptOtp = ViewBindings.findChildViewById(rootView, id);
      if (etOtpPromptOtp == null) {
        break missingId;
      }

      id = R.id.tv_adaptive_data;
      TextView tvAdaptiveData = ViewBindings.findChildViewById(rootView, id);
      if (tvAdaptiveData == null) {
        break missingId;
      }

      id = R.id.tv_otp_error_message;
      TextView tvOtpErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpErrorMessage == null) {
        break missingId;
      }

      id = R.id.tv_otp_prompt_title;
      TextView tvOtpPromptTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpPromptTitle == null) {
        break missingId;
      }

      id = R.id.tv_verify_sending_otp_desc;
      TextView tvVerifySendingOtpDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifySendingOtpDesc == null) {
        break missingId;
      }

      id = R.id.tv_verify_sending_otp_sub_desc;
      TextView tvVerifySendingOtpSubDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifySendingOtpSubDesc == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new AdaptiveVerifyOtpPromptDialogBinding((LinearLayout) rootView, btnCancel, btnOk,
          btnResend, etOtpPromptOtp, tvAdaptiveData, tvOtpErrorMessage, tvOtpPromptTitle,
          tvVerifySendingOtpDesc, tvVerifySendingOtpSubDesc);
    }
    // Turns the numeric id into its full resource name, in the package:id/entry form, so the
    // message is readable. This runs only on the break path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
