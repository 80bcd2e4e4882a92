/*
 * Binds the adaptive authentication fragment layout to sixteen typed child views under a
 * ScrollView root. inflate reads the layout and passes its root to bind. bind looks up each child
 * by id in a fixed order, and the first one it cannot find stops the binding with a
 * NullPointerException that names it. Only a complete set of views reaches the private
 * constructor, so every public field is non-null and stays fixed for the life of the binding.
 * getRoot returns the ScrollView for the fragment to use as its view.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class FragmentAdaptiveAuthenticationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout backAndConfirmLayout;

  @NonNull
  public final LinearLayout backAndNextLayout;

  /**
   * In this layout the back control is an ImageView, so it offers no Button text APIs.
   */
  @NonNull
  public final ImageView btnBack;

  /**
   * The same btn_cancel id is a Button in this layout but an ImageView in the OTP prompt dialog,
   * so code shared between the two must not assume one type.
   */
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnSignUp;

  @NonNull
  public final LinearLayout externalMethod;

  @NonNull
  public final EditText externalPassword;

  @NonNull
  public final FrameLayout flContent;

  @NonNull
  public final LinearLayout llMethods;

  @NonNull
  public final LinearLayout llMethodsList;

  @NonNull
  public final LinearLayout llToplayout;

  @NonNull
  public final TextView tvNewDeviceDetectedLabel;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private. The argument order must match the call in bind, because several parameters share a
   * type and a swap would not be caught at compile time.
   */
  private FragmentAdaptiveAuthenticationBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout backAndConfirmLayout, @NonNull LinearLayout backAndNextLayout,
      @NonNull ImageView btnBack, @NonNull Button btnCancel, @NonNull Button btnConfirm,
      @NonNull Button btnNext, @NonNull Button btnSignUp, @NonNull LinearLayout externalMethod,
      @NonNull EditText externalPassword, @NonNull FrameLayout flContent,
      @NonNull LinearLayout llMethods, @NonNull LinearLayout llMethodsList,
      @NonNull LinearLayout llToplayout, @NonNull TextView tvNewDeviceDetectedLabel,
      @NonNull TextView tvSubTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.backAndConfirmLayout = backAndConfirmLayout;
    this.backAndNextLayout = backAndNextLayout;
    this.btnBack = btnBack;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnNext = btnNext;
    this.btnSignUp = btnSignUp;
    this.externalMethod = externalMethod;
    this.externalPassword = externalPassword;
    this.flContent = flContent;
    this.llMethods = llMethods;
    this.llMethodsList = llMethodsList;
    this.llToplayout = llToplayout;
    this.tvNewDeviceDetectedLabel = tvNewDeviceDetectedLabel;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdaptiveAuthenticationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container, so layout_ attributes on the
    // ScrollView are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdaptiveAuthenticationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build LayoutParams, and attachToRoot stays
    // false. attachToParent true needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_adaptive_authentication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdaptiveAuthenticationBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // findChildViewById searches only the root's descendants and returns null for a root that is
    // not a ViewGroup. Because id is set before each search, id names the child that was missing
    // when a break leaves the block.
    missingId: {
      id = R.id.back_and_confirm_layout;
      LinearLayout backAndConfirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (backAndConfirmLayout == null) {
        break missingId;
      }

      id = R.id.back_and_next_layout;
      LinearLayout backAndNextLayout = ViewBindings.findChildViewById(rootView, id);
      if (backAndNextLayout == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      // findChildViewById returns a generic type. If the view with this id is not a Button, the
      // implicit cast throws ClassCastException here instead of breaking out to the missing-view
      // path.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_sign_up;
      Button btnSignUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.external_method;
      LinearLayout externalMethod = ViewBindings.findChildViewById(rootView, id);
      if (externalMethod == null) {
        break missingId;
      }

      id = R.id.external_password;
      EditText externalPassword = ViewBindings.findChildViewById(rootView, id);
      if (externalPassword == null) {
        break missingId;
      }

      id = R.id.fl_content;
      FrameLayout flContent = ViewBindings.findChildViewById(rootView, id);
      if (flContent == null) {
        break missingId;
      }

      id = R.id.ll_methods;
      LinearLayout llMethods = ViewBindings.findChildViewById(rootView, id);
      if (llMethods == null) {
        break missingId;
      }

      id = R.id.ll_methods_list;
      LinearLayout llMethodsList = ViewBindings.findChildViewById(rootView, id);
      if (llMethodsList == null) {
        break missingId;
      }

      id = R.id.ll_toplayout;
      LinearLayout llToplayout = ViewBindings.findChildViewById(rootView, id);
      if (llToplayout == null) {
        break missingId;
      }

      // The resource name mixes case (tv_newDeviceDetectedLabel). Renaming the id in the layout
      // changes this R constant and breaks the reference.
      id = R.id.tv_newDeviceDetectedLabel;
      TextView tvNewDeviceDetectedLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNewDeviceDetectedLabel == null) {
        break missingId;
      }

      id = R.id.tv_sub_title;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed. The cast fails with ClassCastException if
      // the layout root is not a ScrollView.
      return new FragmentAdaptiveAuthenticationBinding((ScrollView) rootView, backAndConfirmLayout,
          backAndNextLayout, btnBack, btnCancel, btnConfirm, btnNext, btnSignUp, externalMethod,
          externalPassword, flContent, llMethods, llMethodsList, llToplayout,
          tvNewDeviceDetectedLabel, tvSubTitle, tvTitle);
    }
    // Runs only after a break. getResourceName turns the int id into its full package:id/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
