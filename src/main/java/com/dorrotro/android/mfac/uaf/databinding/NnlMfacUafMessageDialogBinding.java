/*
 * Binds the message dialog layout, whose root is a LinearLayout holding a single TextView for the
 * message. inflate creates the views and passes the root to bind. bind finds the text view by id
 * and throws a NullPointerException naming that id if it is absent.
 */
package com.dorrotro.android.mfac.uaf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.mfac.uaf.R;

public final class NnlMfacUafMessageDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvMsg;

  private NnlMfacUafMessageDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvMsg) {
    this.rootView = rootView;
    this.tvMsg = tvMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlMfacUafMessageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlMfacUafMessageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters. Attaching is done separately with addView, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.nnl_mfac_uaf_message_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlMfacUafMessageDialogBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so the exception can name the missing one.
    int id;
    // If the lookup returns null, the break skips the constructor and falls through to the
    // exception, with id still set to the missing view.
    missingId: {
      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout; any other root type throws a
      // ClassCastException.
      return new NnlMfacUafMessageDialogBinding((LinearLayout) rootView, tvMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
