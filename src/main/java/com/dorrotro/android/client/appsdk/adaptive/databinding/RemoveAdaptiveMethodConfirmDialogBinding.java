/*
 * Binds the remove-method confirm dialog layout: cancel and confirm Buttons plus two TextViews
 * found beneath a LinearLayout root. bind searches for the four children by id in a fixed order
 * and throws a NullPointerException naming the first one absent. Only a complete set reaches the
 * private constructor, so every public field is non-null. getRoot returns the LinearLayout to show
 * as the dialog's content.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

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

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class RemoveAdaptiveMethodConfirmDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  /**
   * Found under the plain resource id message. That id name could also be used in other layouts,
   * so the search is limited to this root's descendants.
   */
  @NonNull
  public final TextView message;

  @NonNull
  public final TextView methodData;

  /**
   * Private. btnCancel and btnConfirm share a type, as do message and methodData, so a swapped
   * argument in bind would not be caught at compile time.
   */
  private RemoveAdaptiveMethodConfirmDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancel, @NonNull Button btnConfirm, @NonNull TextView message,
      @NonNull TextView methodData) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.message = message;
    this.methodData = methodData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoveAdaptiveMethodConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveAdaptiveMethodConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.remove_adaptive_method_confirm_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveAdaptiveMethodConfirmDialogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // id is set before each search, so after a break it names the child that was missing. With
    // several missing, btn_cancel is reported before btn_confirm, message and method_data.
    missingId: {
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

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.method_data;
      TextView methodData = ViewBindings.findChildViewById(rootView, id);
      if (methodData == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. The cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new RemoveAdaptiveMethodConfirmDialogBinding((LinearLayout) rootView, btnCancel,
          btnConfirm, message, methodData);
    }
    // Runs only on the break path. It turns the int id into its package:id/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
