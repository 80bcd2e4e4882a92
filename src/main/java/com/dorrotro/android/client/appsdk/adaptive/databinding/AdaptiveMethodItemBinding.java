/*
 * Wraps the adaptive_method_item layout: a LinearLayout root with two ImageViews, iv_add and
 * iv_delete, and the LinearLayout ll_reg_texts. inflate produces the tree, and bind resolves the
 * three children in a fixed order and creates the holder only when all three are found.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class AdaptiveMethodItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final LinearLayout llRegTexts;

  private AdaptiveMethodItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAdd,
      @NonNull ImageView ivDelete, @NonNull LinearLayout llRegTexts) {
    this.rootView = rootView;
    this.ivAdd = ivAdd;
    this.ivDelete = ivDelete;
    this.llRegTexts = llRegTexts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdaptiveMethodItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdaptiveMethodItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adaptive_method_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdaptiveMethodItemBinding bind(@NonNull View rootView) {
    // Lookups run iv_add, then iv_delete, then ll_reg_texts, and the first absent one stops the
    // block. For example, if iv_add is found but iv_delete is not, id still holds R.id.iv_delete
    // at the break. The exception then names that entry, and ll_reg_texts is never searched.
    int id;
    missingId: {
      id = R.id.iv_add;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.ll_reg_texts;
      LinearLayout llRegTexts = ViewBindings.findChildViewById(rootView, id);
      if (llRegTexts == null) {
        break missingId;
      }

      // rootView also serves as the holder's root, so it must be a LinearLayout. All three
      // children are confirmed non-null here, which matches the NonNull fields.
      return new AdaptiveMethodItemBinding((LinearLayout) rootView, ivAdd, ivDelete, llRegTexts);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
