/*
 * Binds the authenticator selection layout, a RelativeLayout root holding a list view, a button
 * container with a cancel button, a title text view and a text view with id long_click. inflate
 * builds the views and passes the root to bind. bind resolves all five children by id and returns
 * a binding only if every one exists. Otherwise it throws a NullPointerException that names the
 * missing id.
 */
package com.dorrotro.android.mfac.uaf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.mfac.uaf.R;

public final class NnlMfacUafSelectAuthenticatorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView authListView;

  /**
   * Container view for the dialog's buttons; it is bound separately from cancelButton, and both
   * lookups search from the root.
   */
  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView longClick;

  private NnlMfacUafSelectAuthenticatorBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView authListView, @NonNull LinearLayout buttons, @NonNull Button cancelButton,
      @NonNull TextView dialogTitle, @NonNull TextView longClick) {
    this.rootView = rootView;
    this.authListView = authListView;
    this.buttons = buttons;
    this.cancelButton = cancelButton;
    this.dialogTitle = dialogTitle;
    this.longClick = longClick;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent only supplies layout parameters, and addView
    // attaches afterwards, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.nnl_mfac_uaf_select_authenticator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so the exception can name the missing one.
    int id;
    // The five lookups run in a fixed order: list, buttons, cancel, title, long_click. The first
    // null breaks out with id naming that view, so later views are not checked and only that one
    // appears in the exception.
    missingId: {
      id = R.id.auth_list_view;
      ListView authListView = ViewBindings.findChildViewById(rootView, id);
      if (authListView == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.long_click;
      TextView longClick = ViewBindings.findChildViewById(rootView, id);
      if (longClick == null) {
        break missingId;
      }

      // The cast expects the layout root to be a RelativeLayout; any other root type throws a
      // ClassCastException.
      return new NnlMfacUafSelectAuthenticatorBinding((RelativeLayout) rootView, authListView,
          buttons, cancelButton, dialogTitle, longClick);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
