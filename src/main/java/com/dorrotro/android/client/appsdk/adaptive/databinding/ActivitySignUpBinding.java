/*
 * Turns the activity_sign_up layout into a holder with its RelativeLayout root and the FrameLayout
 * fl_sign_up_fragment. inflate builds the view tree, optionally adds it to a parent and passes it
 * to bind, which does the lookup and the cast.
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

public final class ActivitySignUpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flSignUpFragment;

  private ActivitySignUpBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout flSignUpFragment) {
    this.rootView = rootView;
    this.flSignUpFragment = flSignUpFragment;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets parent supply layout params without attaching the view.
    // Because the addView that follows is explicit, attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sign_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignUpBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fl_sign_up_fragment;
      FrameLayout flSignUpFragment = ViewBindings.findChildViewById(rootView, id);
      if (flSignUpFragment == null) {
        break missingId;
      }

      // The cast requires the layout root, or any view passed straight to bind, to be a
      // RelativeLayout; otherwise a ClassCastException is thrown.
      return new ActivitySignUpBinding((RelativeLayout) rootView, flSignUpFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
