/*
 * Binds the confirmation dialog layout to typed fields. inflate builds the view tree from
 * nnl_confirmation_layout and hands it to bind. bind looks up each of the nine child views by ID
 * and builds the binding only when all are present. The root must be a LinearLayout, and the
 * fields never change after construction.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.common.R;

public final class NnlConfirmationLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout authorizeButton;

  @NonNull
  public final TextView confirmationSubTitle;

  @NonNull
  public final TextView confirmationTitle;

  @NonNull
  public final LinearLayout declineButton;

  @NonNull
  public final LinearLayout dialogHeader;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final ImageView imageContent;

  @NonNull
  public final TextView tvAuthorizeText;

  @NonNull
  public final TextView tvCancelText;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * is non-null.
   */
  private NnlConfirmationLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout authorizeButton, @NonNull TextView confirmationSubTitle, @NonNull TextView confirmationTitle, @NonNull LinearLayout declineButton, @NonNull LinearLayout dialogHeader, @NonNull TextView dialogTitle, @NonNull ImageView imageContent, @NonNull TextView tvAuthorizeText, @NonNull TextView tvCancelText) {
    this.rootView = rootView;
    this.authorizeButton = authorizeButton;
    this.confirmationSubTitle = confirmationSubTitle;
    this.confirmationTitle = confirmationTitle;
    this.declineButton = declineButton;
    this.dialogHeader = dialogHeader;
    this.dialogTitle = dialogTitle;
    this.imageContent = imageContent;
    this.tvAuthorizeText = tvAuthorizeText;
    this.tvCancelText = tvCancelText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlConfirmationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root view gets no layout parameters generated from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlConfirmationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, because it would then return the parent instead of the
    // new root that bind needs. The parent is still passed so the root gets layout parameters that
    // fit it. When attachToParent is true the parent must be non-null, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.nnl_confirmation_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlConfirmationLayoutBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    // Any failed lookup jumps straight past this labeled block with id still holding that lookup's
    // ID, and reaching the return inside means every view was found. Lookups run in the listed
    // order, so the first missing one is reported. For example, if authorize_button and both
    // titles exist but decline_button does not, the message names decline_button.
    missingId: {
      id = R.id.authorize_button;
      LinearLayout authorizeButton = ViewBindings.findChildViewById(rootView, id);
      if (authorizeButton == null) {
        break missingId;
      }

      id = R.id.confirmation_sub_title;
      TextView confirmationSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmationSubTitle == null) {
        break missingId;
      }

      id = R.id.confirmation_title;
      TextView confirmationTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmationTitle == null) {
        break missingId;
      }

      id = R.id.decline_button;
      LinearLayout declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.dialog_header;
      LinearLayout dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.image_content;
      ImageView imageContent = ViewBindings.findChildViewById(rootView, id);
      if (imageContent == null) {
        break missingId;
      }

      id = R.id.tv_authorize_text;
      TextView tvAuthorizeText = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthorizeText == null) {
        break missingId;
      }

      id = R.id.tv_cancel_text;
      TextView tvCancelText = ViewBindings.findChildViewById(rootView, id);
      if (tvCancelText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new NnlConfirmationLayoutBinding((LinearLayout) rootView, authorizeButton, confirmationSubTitle, confirmationTitle, declineButton, dialogHeader, dialogTitle, imageContent, tvAuthorizeText, tvCancelText);
    }
    // getResourceName turns the numeric ID into its full "package:type/entry" name for the
    // message; it throws Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
