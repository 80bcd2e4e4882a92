/*
 * Binds the adaptive_verify_get_code_dialog layout under a LinearLayout root, exposing an
 * ImageView btn_cancel, a Button btn_ok and four TextViews. Callers either inflate it or pass an
 * existing view to bind. bind resolves the six children in declaration order and throws on the
 * first one that is missing. The btn_cancel and btn_ok ids also appear in the OTP init dialog
 * binding, and each binding resolves them inside its own root.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class AdaptiveVerifyGetCodeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final TextView tvAdaptiveData;

  @NonNull
  public final TextView tvVerifySendingOtpDesc;

  @NonNull
  public final TextView tvVerifySendingOtpSubDesc;

  @NonNull
  public final TextView tvVerifySendingOtpTitle;

  private AdaptiveVerifyGetCodeDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnCancel, @NonNull Button btnOk, @NonNull TextView tvAdaptiveData,
      @NonNull TextView tvVerifySendingOtpDesc, @NonNull TextView tvVerifySendingOtpSubDesc,
      @NonNull TextView tvVerifySendingOtpTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.tvAdaptiveData = tvAdaptiveData;
    this.tvVerifySendingOtpDesc = tvVerifySendingOtpDesc;
    this.tvVerifySendingOtpSubDesc = tvVerifySendingOtpSubDesc;
    this.tvVerifySendingOtpTitle = tvVerifySendingOtpTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdaptiveVerifyGetCodeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdaptiveVerifyGetCodeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the dialog's own root rather than the parent. Attaching
    // happens only through the explicit addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.adaptive_verify_get_code_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdaptiveVerifyGetCodeDialogBinding bind(@NonNull View rootView) {
    int id;
    // There are six lookups in this order: btn_cancel, btn_ok, tv_adaptive_data,
    // tv_verify_sending_otp_desc, tv_verify_sending_otp_sub_desc, tv_verify_sending_otp_title. If
    // only btn_cancel is present, id is R.id.btn_ok at the first break, and the remaining four are
    // never searched.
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

      id = R.id.tv_adaptive_data;
      TextView tvAdaptiveData = ViewBindings.findChildViewById(rootView, id);
      if (tvAdaptiveData == null) {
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

      id = R.id.tv_verify_sending_otp_title;
      TextView tvVerifySendingOtpTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVerifySendingOtpTitle == null) {
        break missingId;
      }

      // All six views are non-null here. The cast makes a LinearLayout root a precondition of
      // bind, and the holder keeps references to these live views.
      return new AdaptiveVerifyGetCodeDialogBinding((LinearLayout) rootView, btnCancel, btnOk,
          tvAdaptiveData, tvVerifySendingOtpDesc, tvVerifySendingOtpSubDesc,
          tvVerifySendingOtpTitle);
    }
    // getResourceName yields the full resource name, for example one ending in tv_adaptive_data,
    // which is appended to the fixed message. An id unknown to the view's resources makes this
    // lookup throw before the NullPointerException is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
