/*
 * Binds the username screen layout to typed fields. inflate builds R.layout.username_fragment and
 * hands its root to bind, which requires a next button, a passkey button, a
 * sign-in-with-mobile-device button and a username EditText, then wraps them with the LinearLayout
 * root.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class UsernameFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPasskey;

  @NonNull
  public final Button btnSignInWithMobileDevice;

  @NonNull
  public final EditText etUsername;

  private UsernameFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button btnNext,
      @NonNull Button btnPasskey, @NonNull Button btnSignInWithMobileDevice,
      @NonNull EditText etUsername) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnPasskey = btnPasskey;
    this.btnSignInWithMobileDevice = btnSignInWithMobileDevice;
    this.etUsername = etUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsernameFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsernameFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout params only; attachToParent true adds the root below, and
    // throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.username_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsernameFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so the first absent view is the one named; if
    // btn_passkey is missing, btn_signIn_with_mobile_device is never searched.
    missingId: {
      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_passkey;
      Button btnPasskey = ViewBindings.findChildViewById(rootView, id);
      if (btnPasskey == null) {
        break missingId;
      }

      id = R.id.btn_signIn_with_mobile_device;
      Button btnSignInWithMobileDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnSignInWithMobileDevice == null) {
        break missingId;
      }

      id = R.id.et_username;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new UsernameFragmentBinding((LinearLayout) rootView, btnNext, btnPasskey,
          btnSignInWithMobileDevice, etUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
