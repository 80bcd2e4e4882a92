/*
 * Wraps the inflated nnl_asm_native_fps_activity_main layout, whose root is a LinearLayout, and
 * exposes only that root, since no child views are bound. Both inflate overloads create the view
 * tree and end in bind, which also wraps a view that already exists.
 */
package com.dorrotro.android.client.asm.authui.fps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.asm.authui.fps.R;

public final class NnlAsmNativeFpsActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private NnlAsmNativeFpsActivityMainBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAsmNativeFpsActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAsmNativeFpsActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so that parent only supplies layout parameters; attaching
    // is done explicitly below.
    View root = inflater.inflate(R.layout.nnl_asm_native_fps_activity_main, parent, false);
    // Passing true with a null parent throws here, so the one-argument overload always passes null
    // and false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAsmNativeFpsActivityMainBinding bind(@NonNull View rootView) {
    // Checked explicitly because the annotation is not enforced at runtime; the cast below throws
    // ClassCastException if the root is not a LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NnlAsmNativeFpsActivityMainBinding((LinearLayout) rootView);
  }
}
