/*
 * Binds the selection dialog layout. inflate builds the tree from nnl_select_from_dialog_layout,
 * and bind looks up its header TextView and its ListView. A binding is returned only when both
 * exist under a LinearLayout root.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.common.R;

public final class NnlSelectFromDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dialogHeaderText;

  @NonNull
  public final ListView dialogListView;

  private NnlSelectFromDialogLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView dialogHeaderText, @NonNull ListView dialogListView) {
    this.rootView = rootView;
    this.dialogHeaderText = dialogHeaderText;
    this.dialogListView = dialogListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here so that the call returns the new root for bind. The parent, if any, only
    // supplies layout parameters, and attachToParent true requires it to be non-null.
    View root = inflater.inflate(R.layout.nnl_select_from_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    // A failed lookup breaks out of the labeled block with id still set to the ID it sought. The
    // header is checked before the list, so when both are missing the error names
    // dialog_header_text.
    missingId: {
      id = R.id.dialog_header_text;
      TextView dialogHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeaderText == null) {
        break missingId;
      }

      id = R.id.dialog_list_view;
      ListView dialogListView = ViewBindings.findChildViewById(rootView, id);
      if (dialogListView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new NnlSelectFromDialogLayoutBinding((LinearLayout) rootView, dialogHeaderText, dialogListView);
    }
    // The numeric ID is turned into its "package:type/entry" name so the message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
