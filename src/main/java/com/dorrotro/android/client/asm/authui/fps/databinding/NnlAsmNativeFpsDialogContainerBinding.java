/*
 * Binds the nnl_asm_native_fps_dialog_container layout: a LinearLayout root that holds a button
 * panel, fallback and ok/cancel buttons, and an included fingerprint content layout wrapped in its
 * own NnlAsmNativeFpsDialogContentBinding. The inflate methods create the view tree and delegate
 * to bind. bind looks up each required child by id in a fixed order and throws on the first one
 * that is absent. The root view also serves as topLinearLayout, so getRoot and that field return
 * the same object.
 */
package com.dorrotro.android.client.asm.authui.fps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.asm.authui.fps.R;

public final class NnlAsmNativeFpsDialogContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button fallbackButton;

  /**
   * Nested binding for the included content layout; it gives access to the fingerprint icon, text
   * and status views.
   */
  @NonNull
  public final NnlAsmNativeFpsDialogContentBinding includedFpsDialog;

  @NonNull
  public final Button okCancelButton;

  @NonNull
  public final LinearLayout topLinearLayout;

  private NnlAsmNativeFpsDialogContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonPanel, @NonNull Button fallbackButton,
      @NonNull NnlAsmNativeFpsDialogContentBinding includedFpsDialog,
      @NonNull Button okCancelButton, @NonNull LinearLayout topLinearLayout) {
    this.rootView = rootView;
    this.buttonPanel = buttonPanel;
    this.fallbackButton = fallbackButton;
    this.includedFpsDialog = includedFpsDialog;
    this.okCancelButton = okCancelButton;
    this.topLinearLayout = topLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, attaching happens after inflation, so true with a null parent
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.nnl_asm_native_fps_dialog_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: id is set before each lookup, so a break leaves in id the value of the first
    // missing view, for the message after the block.
    missingId: {
      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.fallback_button;
      Button fallbackButton = ViewBindings.findChildViewById(rootView, id);
      if (fallbackButton == null) {
        break missingId;
      }

      id = R.id.included_fps_dialog;
      View includedFpsDialog = ViewBindings.findChildViewById(rootView, id);
      if (includedFpsDialog == null) {
        break missingId;
      }
      // The included view is bound at once. If one of its own children is missing, that bind
      // throws with its own id before the checks below run.
      NnlAsmNativeFpsDialogContentBinding binding_includedFpsDialog = NnlAsmNativeFpsDialogContentBinding.bind(includedFpsDialog);

      id = R.id.ok_cancel_button;
      Button okCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (okCancelButton == null) {
        break missingId;
      }

      // Taken from the root itself rather than searched for among its children, so it can never be
      // missing.
      LinearLayout topLinearLayout = (LinearLayout) rootView;

      return new NnlAsmNativeFpsDialogContainerBinding((LinearLayout) rootView, buttonPanel,
          fallbackButton, binding_includedFpsDialog, okCancelButton, topLinearLayout);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. It
    // throws if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
