/*
 * Binds the nnl_remove_reg_confirm_dialog layout to typed fields: a LinearLayout root with two
 * text views, for the authenticator name and the first part of a message, plus cancel and confirm
 * buttons. inflate builds the view tree and passes it to bind. bind looks up the four children in
 * a fixed order and returns the binding only if all are present; otherwise it throws, naming the
 * first absent one. getRoot exposes the root for the dialog.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlRemoveRegConfirmDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView authenticatorName;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final TextView messagePart1;

  private NnlRemoveRegConfirmDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView authenticatorName, @NonNull Button btnCancel, @NonNull Button btnConfirm,
      @NonNull TextView messagePart1) {
    this.rootView = rootView;
    this.authenticatorName = authenticatorName;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.messagePart1 = messagePart1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlRemoveRegConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlRemoveRegConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. When attachToParent is true it is added by
    // hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.nnl_remove_reg_confirm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlRemoveRegConfirmDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order is authenticator_name, btn_cancel, btn_confirm, message_part_1. If several are
    // absent, only the earliest one in this order is reported.
    missingId: {
      id = R.id.authenticator_name;
      TextView authenticatorName = ViewBindings.findChildViewById(rootView, id);
      if (authenticatorName == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.message_part_1;
      TextView messagePart1 = ViewBindings.findChildViewById(rootView, id);
      if (messagePart1 == null) {
        break missingId;
      }

      // All four children were found. The cast requires rootView to be a LinearLayout, or it
      // throws ClassCastException.
      return new NnlRemoveRegConfirmDialogBinding((LinearLayout) rootView, authenticatorName,
          btnCancel, btnConfirm, messagePart1);
    }
    // Converts the id of the failed lookup to its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
