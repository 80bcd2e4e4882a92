/*
 * Binds the try-FIDO layout. inflate builds the tree from nnl_try_fido_layout, and bind finds the
 * decline and try buttons and both title views. The binding is constructed only when all four
 * exist under a LinearLayout root, and its final fields are set once by the private constructor.
 */
package com.dorrotro.android.common.databinding;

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

import com.dorrotro.android.common.R;

public final class NnlTryFidoLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button declineButton;

  @NonNull
  public final Button tryFidoButton;

  @NonNull
  public final TextView tryFidoSubTitle;

  @NonNull
  public final TextView tryFidoTitle;

  private NnlTryFidoLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button declineButton, @NonNull Button tryFidoButton, @NonNull TextView tryFidoSubTitle, @NonNull TextView tryFidoTitle) {
    this.rootView = rootView;
    this.declineButton = declineButton;
    this.tryFidoButton = tryFidoButton;
    this.tryFidoSubTitle = tryFidoSubTitle;
    this.tryFidoTitle = tryFidoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlTryFidoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlTryFidoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the layout's own root rather than the
    // parent. Attaching is done by hand afterwards, which fails with NullPointerException if
    // attachToParent is true and the parent is null.
    View root = inflater.inflate(R.layout.nnl_try_fido_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlTryFidoLayoutBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    // Lookups run decline_button, try_fido_button, try_fido_sub_title, try_fido_title, and the
    // first one that returns null breaks out with id holding its ID. For example, a layout lacking
    // only the subtitle reports try_fido_sub_title, even if the title is missing too.
    missingId: {
      id = R.id.decline_button;
      Button declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.try_fido_button;
      Button tryFidoButton = ViewBindings.findChildViewById(rootView, id);
      if (tryFidoButton == null) {
        break missingId;
      }

      id = R.id.try_fido_sub_title;
      TextView tryFidoSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tryFidoSubTitle == null) {
        break missingId;
      }

      id = R.id.try_fido_title;
      TextView tryFidoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tryFidoTitle == null) {
        break missingId;
      }

      // Both buttons are looked up as Button, while the root cast to LinearLayout throws
      // ClassCastException for any other root type.
      return new NnlTryFidoLayoutBinding((LinearLayout) rootView, declineButton, tryFidoButton, tryFidoSubTitle, tryFidoTitle);
    }
    // The resource name of the missing ID, in "package:type/entry" form, is appended to the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
