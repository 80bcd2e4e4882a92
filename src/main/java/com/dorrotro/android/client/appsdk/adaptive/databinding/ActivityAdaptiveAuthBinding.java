/*
 * Binds the activity_adaptive_auth layout to a typed holder that exposes its RelativeLayout root
 * and the FrameLayout with id fl_auth_fragment. Either inflate overload builds the view tree and
 * passes it to bind. bind looks up the child, casts the root and creates the holder, and it can
 * also be called on a view that is already inflated. If the child is missing, bind throws a
 * NullPointerException that names the resource.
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

public final class ActivityAdaptiveAuthBinding implements ViewBinding {
      @NonNull
      private final RelativeLayout rootView;
      @NonNull
      public final FrameLayout flAuthFragment;
      private ActivityAdaptiveAuthBinding(@NonNull final RelativeLayout rootView, @NonNull final FrameLayout flAuthFragment
      ) {
            this.rootView = rootView;
            this.flAuthFragment = flAuthFragment;
      }

      @Override
      @NonNull
      public RelativeLayout getRoot() {
            return rootView;
      }

      @NonNull
      public static ActivityAdaptiveAuthBinding inflate(@NonNull final LayoutInflater inflater) {
            return inflate(inflater, null, false);
      }

      @NonNull
      public static ActivityAdaptiveAuthBinding inflate(@NonNull final LayoutInflater inflater,
          @Nullable final ViewGroup root, final boolean attachToRoot) {
            // The inflater gets root only so that the new view's layout params are generated from
            // it. Attaching is done by hand below, so attachToRoot true requires a non-null root.
            final View view = inflater.inflate(R.layout.activity_adaptive_auth, root, false);
            if (attachToRoot) {
                  root.addView(view);
            }
            return bind(view);
      }

      @NonNull
      public static ActivityAdaptiveAuthBinding bind(@NonNull final View rootView) {
            int id;
            // id is set before each lookup, so after a break it still holds the id that failed and
            // the message below can name it.
            missingId: {
                  id = R.id.fl_auth_fragment;
                  FrameLayout flAuthFragment = ViewBindings.findChildViewById(rootView, id);
                  if (flAuthFragment == null) {
                        break missingId;
                  }

                  return new ActivityAdaptiveAuthBinding((RelativeLayout) rootView, flAuthFragment
                  );
            }
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
}
