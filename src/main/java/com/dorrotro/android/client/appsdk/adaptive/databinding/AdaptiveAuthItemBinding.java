/*
 * Binds the adaptive_auth_item layout, a LinearLayout that holds the Button btn_auth_option, into
 * a holder class. inflate creates the views and forwards them to bind, and bind on its own can
 * wrap views that were inflated elsewhere.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

/**
 * Each holder stores references to one inflated item and not copies, so changes made through
 * btnAuthOption act on the live layout.
 */
public final class AdaptiveAuthItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAuthOption;

  private AdaptiveAuthItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAuthOption) {
    this.rootView = rootView;
    this.btnAuthOption = btnAuthOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdaptiveAuthItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdaptiveAuthItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. That makes the addView below the only attach step
    // and means bind always gets the item root, not the parent.
    View root = inflater.inflate(R.layout.adaptive_auth_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdaptiveAuthItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_auth_option;
      Button btnAuthOption = ViewBindings.findChildViewById(rootView, id);
      if (btnAuthOption == null) {
        break missingId;
      }

      return new AdaptiveAuthItemBinding((LinearLayout) rootView, btnAuthOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
