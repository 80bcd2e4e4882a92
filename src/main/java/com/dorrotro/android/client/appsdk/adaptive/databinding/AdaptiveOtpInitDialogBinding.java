/*
 * Binds the adaptive_otp_init_dialog layout, whose root is a ScrollView. It exposes an ImageView
 * btn_cancel, a Button btn_ok, an EditText et_add_recovery_input and three TextViews. inflate
 * creates the tree, and bind resolves the six children one after another and returns a holder only
 * when every one is present. Callers then reach those views directly through the public fields for
 * as long as they keep the holder.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class AdaptiveOtpInitDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final EditText etAddRecoveryInput;

  @NonNull
  public final TextView otpDialogTitle;

  @NonNull
  public final TextView tvAddRecoveryTitle;

  @NonNull
  public final TextView tvInitErrorMessage;

  private AdaptiveOtpInitDialogBinding(@NonNull ScrollView rootView, @NonNull ImageView btnCancel,
      @NonNull Button btnOk, @NonNull EditText etAddRecoveryInput,
      @NonNull TextView otpDialogTitle, @NonNull TextView tvAddRecoveryTitle,
      @NonNull TextView tvInitErrorMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.etAddRecoveryInput = etAddRecoveryInput;
    this.otpDialogTitle = otpDialogTitle;
    this.tvAddRecoveryTitle = tvAddRecoveryTitle;
    this.tvInitErrorMessage = tvInitErrorMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdaptiveOtpInitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdaptiveOtpInitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent works only while attachToParent is false, because the attach step below calls
    // addView on parent.
    View root = inflater.inflate(R.layout.adaptive_otp_init_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdaptiveOtpInitDialogBinding bind(@NonNull View rootView) {
    int id;
    // The block checks btn_cancel, btn_ok, et_add_recovery_input, otp_dialog_title,
    // tv_add_recovery_title and tv_init_error_message in that order. Suppose the first four
    // resolve but tv_add_recovery_title is absent. Then id equals R.id.tv_add_recovery_title when
    // break runs, the last lookup is skipped, and the thrown message names that entry.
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

      id = R.id.et_add_recovery_input;
      EditText etAddRecoveryInput = ViewBindings.findChildViewById(rootView, id);
      if (etAddRecoveryInput == null) {
        break missingId;
      }

      id = R.id.otp_dialog_title;
      TextView otpDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (otpDialogTitle == null) {
        break missingId;
      }

      id = R.id.tv_add_recovery_title;
      TextView tvAddRecoveryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAddRecoveryTitle == null) {
        break missingId;
      }

      id = R.id.tv_init_error_message;
      TextView tvInitErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvInitErrorMessage == null) {
        break missingId;
      }

      // This line is reached only when all six lookups returned views. The root cast makes a
      // ScrollView root a precondition for the inflated layout and for any view handed to bind.
      return new AdaptiveOtpInitDialogBinding((ScrollView) rootView, btnCancel, btnOk,
          etAddRecoveryInput, otpDialogTitle, tvAddRecoveryTitle, tvInitErrorMessage);
    }
    // This line is reached only through a break, because every path inside the block either breaks
    // or returns. The exception type is NullPointerException even though nothing here was
    // dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
