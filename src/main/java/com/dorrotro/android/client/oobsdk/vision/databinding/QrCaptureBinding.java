/*
 * Binds the qr_capture layout's views to typed fields: inflate builds the view tree and hands its
 * root to bind, which looks up the camera preview and scanner hint among the root's children. The
 * root itself serves as both getRoot() and topLayout. A missing child ends binding with a
 * NullPointerException naming its resource.
 */
package com.dorrotro.android.client.oobsdk.vision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.oobsdk.vision.R;
import com.dorrotro.android.client.oobsdk.vision.camera.CameraSourcePreview;

public final class QrCaptureBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CameraSourcePreview preview;

  @NonNull
  public final FrameLayout topLayout;

  @NonNull
  public final TextView tvScannerhint;

  private QrCaptureBinding(@NonNull FrameLayout rootView, @NonNull CameraSourcePreview preview,
      @NonNull FrameLayout topLayout, @NonNull TextView tvScannerhint) {
    this.rootView = rootView;
    this.preview = preview;
    this.topLayout = topLayout;
    this.tvScannerhint = tvScannerhint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the parent supply layout parameters; the view is added to it below
    // only when asked.
    View root = inflater.inflate(R.layout.qr_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrCaptureBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so the exception can name the missing one.
    int id;
    // Each failed lookup breaks out to the shared throw below, so a successful bind returns inside
    // this block.
    missingId: {
      id = R.id.preview;
      CameraSourcePreview preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // topLayout needs no lookup because it is the layout's root, so a root of another type fails
      // this cast.
      FrameLayout topLayout = (FrameLayout) rootView;

      id = R.id.tvScannerhint;
      TextView tvScannerhint = ViewBindings.findChildViewById(rootView, id);
      if (tvScannerhint == null) {
        break missingId;
      }

      return new QrCaptureBinding((FrameLayout) rootView, preview, topLayout, tvScannerhint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
