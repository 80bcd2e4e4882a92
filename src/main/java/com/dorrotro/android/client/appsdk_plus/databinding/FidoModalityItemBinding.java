/*
 * Binds the FIDO modality item layout: a LinearLayout root holding a register button, an item
 * container, two images, a switch and a title text. inflate builds the hierarchy from
 * R.layout.fido_modality_item, optionally attaches it, and then calls bind. bind resolves the six
 * children by ID in a fixed order and passes them to the private constructor. Lookup stops at the
 * first absent child, so the exception names only that one ID even if others are also missing.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk_plus.R;

public final class FidoModalityItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGenericRegister;

  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final ImageView ivAddMethod;

  @NonNull
  public final ImageView ivModalityIcon;

  /**
   * Declared as the framework Switch, so the layout element with ID switch_btn_reg_dereg must be a
   * Switch or a subclass. Otherwise the assignment from findChildViewById fails with a
   * ClassCastException.
   */
  @NonNull
  public final Switch switchBtnRegDereg;

  @NonNull
  public final TextView tvModalityTitle;

  private FidoModalityItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGenericRegister, @NonNull LinearLayout itemContainer,
      @NonNull ImageView ivAddMethod, @NonNull ImageView ivModalityIcon,
      @NonNull Switch switchBtnRegDereg, @NonNull TextView tvModalityTitle) {
    this.rootView = rootView;
    this.btnGenericRegister = btnGenericRegister;
    this.itemContainer = itemContainer;
    this.ivAddMethod = ivAddMethod;
    this.ivModalityIcon = ivModalityIcon;
    this.switchBtnRegDereg = switchBtnRegDereg;
    this.tvModalityTitle = tvModalityTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FidoModalityItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FidoModalityItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the item root itself, which is what bind expects. When
    // attachToParent is true, the caller must pass a non-null parent, and that parent receives the
    // view through addView.
    View root = inflater.inflate(R.layout.fido_modality_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FidoModalityItemBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path while id still
    // holds the ID just tried. For example, if btn_generic_register and item_container resolve but
    // iv_add_method does not, the message ends with iv_add_method's resource name in
    // package:type/entry form.
    missingId: {
      id = R.id.btn_generic_register;
      Button btnGenericRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnGenericRegister == null) {
        break missingId;
      }

      id = R.id.item_container;
      LinearLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.iv_add_method;
      ImageView ivAddMethod = ViewBindings.findChildViewById(rootView, id);
      if (ivAddMethod == null) {
        break missingId;
      }

      id = R.id.iv_modality_icon;
      ImageView ivModalityIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivModalityIcon == null) {
        break missingId;
      }

      id = R.id.switch_btn_reg_dereg;
      Switch switchBtnRegDereg = ViewBindings.findChildViewById(rootView, id);
      if (switchBtnRegDereg == null) {
        break missingId;
      }

      id = R.id.tv_modality_title;
      TextView tvModalityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvModalityTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout. Any other root type
      // fails here with a ClassCastException.
      return new FidoModalityItemBinding((LinearLayout) rootView, btnGenericRegister, itemContainer,
          ivAddMethod, ivModalityIcon, switchBtnRegDereg, tvModalityTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
