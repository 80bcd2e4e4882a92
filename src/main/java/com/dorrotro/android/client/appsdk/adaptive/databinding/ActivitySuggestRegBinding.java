/*
 * Gives typed access to the activity_suggest_reg layout: a RelativeLayout root and the FrameLayout
 * fl_suggest_reg_fragment. Views flow from inflate into bind, which either returns a holder or
 * throws. Nothing is cached, so each inflate call yields a new holder over a new view tree.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class ActivitySuggestRegBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flSuggestRegFragment;

  private ActivitySuggestRegBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout flSuggestRegFragment) {
    this.rootView = rootView;
    this.flSuggestRegFragment = flSuggestRegFragment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySuggestRegBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root element gets no layout params from a container, and the
    // view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySuggestRegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_suggest_reg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySuggestRegBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fl_suggest_reg_fragment;
      FrameLayout flSuggestRegFragment = ViewBindings.findChildViewById(rootView, id);
      if (flSuggestRegFragment == null) {
        break missingId;
      }

      return new ActivitySuggestRegBinding((RelativeLayout) rootView, flSuggestRegFragment);
    }
    // getResourceName turns the numeric id back into its package:type/entry form for the message.
    // An id that the resources cannot resolve throws there instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
