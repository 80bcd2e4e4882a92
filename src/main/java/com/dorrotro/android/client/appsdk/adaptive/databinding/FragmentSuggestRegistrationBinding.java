/*
 * Binds the suggest-registration fragment layout: two buttons and a methods container found
 * beneath a RelativeLayout root, plus the root itself exposed as llSuggestLayout. bind looks up
 * the children in a fixed order and throws a NullPointerException naming the first absent id.
 * Because only a complete set reaches the constructor, every public field is non-null.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class FragmentSuggestRegistrationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnCancel;

  /**
   * Typed as a Button, not a CheckBox, so checked-state APIs are not available through this field.
   */
  @NonNull
  public final Button cbNeverask;

  @NonNull
  public final RelativeLayout llSuggestLayout;

  @NonNull
  public final LinearLayout llSuggestMethods;

  private FragmentSuggestRegistrationBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnCancel, @NonNull Button cbNeverask,
      @NonNull RelativeLayout llSuggestLayout, @NonNull LinearLayout llSuggestMethods) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.cbNeverask = cbNeverask;
    this.llSuggestLayout = llSuggestLayout;
    this.llSuggestMethods = llSuggestMethods;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSuggestRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSuggestRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_suggest_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSuggestRegistrationBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // id is assigned before each search, so after a break it names the child that was not found. A
    // root that is not a ViewGroup fails at the first lookup.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.cb_neverask;
      Button cbNeverask = ViewBindings.findChildViewById(rootView, id);
      if (cbNeverask == null) {
        break missingId;
      }

      // The root itself is used here. findChildViewById searches only the root's descendants, so
      // looking up the root's own id would return null. This step sets no id and cannot trigger
      // the missing-view path.
      RelativeLayout llSuggestLayout = (RelativeLayout) rootView;

      id = R.id.ll_suggest_methods;
      LinearLayout llSuggestMethods = ViewBindings.findChildViewById(rootView, id);
      if (llSuggestMethods == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as llSuggestLayout, so both fields hold the same
      // object.
      return new FragmentSuggestRegistrationBinding((RelativeLayout) rootView, btnCancel,
          cbNeverask, llSuggestLayout, llSuggestMethods);
    }
    // Runs only after a break. It converts the int id to its package:id/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
