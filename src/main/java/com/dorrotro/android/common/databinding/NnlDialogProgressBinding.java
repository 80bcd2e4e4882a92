/*
 * Binds the progress dialog layout. It has no child views to look up, so the binding holds only
 * its LinearLayout root, built by inflate from nnl_dialog_progress and passed to bind.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.common.R;

public final class NnlDialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private NnlDialogProgressBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlDialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the new root, not the parent, comes back; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.nnl_dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlDialogProgressBinding bind(@NonNull View rootView) {
    // @NonNull does not stop null at run time, hence this explicit check; a non-LinearLayout root
    // fails the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NnlDialogProgressBinding((LinearLayout) rootView);
  }
}
