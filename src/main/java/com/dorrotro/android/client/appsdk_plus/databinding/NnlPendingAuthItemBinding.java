/*
 * Binds the pending authentication item layout: a RelativeLayout root with approve and reject
 * buttons and three text views for remaining time, status code and title. Both inflate overloads
 * create the view from R.layout.nnl_pending_auth_item and pass it to bind. bind resolves the five
 * children in a fixed order and throws naming the first missing ID.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlPendingAuthItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button approveButton;

  @NonNull
  public final Button rejectButton;

  @NonNull
  public final TextView remainingTime;

  @NonNull
  public final TextView statusCode;

  @NonNull
  public final TextView title;

  /**
   * Reachable only through bind, which passes a found, non-null view for every parameter.
   */
  private NnlPendingAuthItemBinding(@NonNull RelativeLayout rootView,
      @NonNull Button approveButton, @NonNull Button rejectButton, @NonNull TextView remainingTime,
      @NonNull TextView statusCode, @NonNull TextView title) {
    this.rootView = rootView;
    this.approveButton = approveButton;
    this.rejectButton = rejectButton;
    this.remainingTime = remainingTime;
    this.statusCode = statusCode;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlPendingAuthItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlPendingAuthItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the RelativeLayout root instead of the parent. Attaching is
    // done separately and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.nnl_pending_auth_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlPendingAuthItemBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    missingId: {
      id = R.id.approve_button;
      Button approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.reject_button;
      Button rejectButton = ViewBindings.findChildViewById(rootView, id);
      if (rejectButton == null) {
        break missingId;
      }

      id = R.id.remaining_time;
      TextView remainingTime = ViewBindings.findChildViewById(rootView, id);
      if (remainingTime == null) {
        break missingId;
      }

      id = R.id.status_code;
      TextView statusCode = ViewBindings.findChildViewById(rootView, id);
      if (statusCode == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a RelativeLayout to match getRoot's declared type; otherwise this cast
      // throws a ClassCastException.
      return new NnlPendingAuthItemBinding((RelativeLayout) rootView, approveButton, rejectButton,
          remainingTime, statusCode, title);
    }
    // If approve_button is missing, id still equals R.id.approve_button when control reaches here.
    // The message then reads "Missing required view with ID: " followed by its
    // package:id/approve_button name, and the exception type is NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
