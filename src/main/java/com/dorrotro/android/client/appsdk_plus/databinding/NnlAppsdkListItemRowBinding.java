/*
 * Binds the list item row layout: a LinearLayout root with a RelativeLayout header, a name text,
 * expand, rename and remove images, an ll_dpk_list LinearLayout and a last-used text. inflate
 * creates the row from R.layout.nnl_appsdk_list_item_row, optionally attaches it, and calls bind.
 * bind resolves the seven children in the order the fields are declared. It returns a binding only
 * when all seven resolve and otherwise throws with the first missing resource name.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlAppsdkListItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView listItemExpandIcon;

  @NonNull
  public final TextView listItemName;

  @NonNull
  public final ImageView listItemRemoveButton;

  @NonNull
  public final ImageView listItemRenameButton;

  @NonNull
  public final LinearLayout llDpkList;

  /**
   * The field is a RelativeLayout despite its ll prefix. The layout element with ID ll_list_header
   * must be of that type, or the lookup assignment fails with a ClassCastException.
   */
  @NonNull
  public final RelativeLayout llListHeader;

  @NonNull
  public final TextView tvLastUsed;

  private NnlAppsdkListItemRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView listItemExpandIcon, @NonNull TextView listItemName,
      @NonNull ImageView listItemRemoveButton, @NonNull ImageView listItemRenameButton,
      @NonNull LinearLayout llDpkList, @NonNull RelativeLayout llListHeader,
      @NonNull TextView tvLastUsed) {
    this.rootView = rootView;
    this.listItemExpandIcon = listItemExpandIcon;
    this.listItemName = listItemName;
    this.listItemRemoveButton = listItemRemoveButton;
    this.listItemRenameButton = listItemRenameButton;
    this.llDpkList = llDpkList;
    this.llListHeader = llListHeader;
    this.tvLastUsed = tvLastUsed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the row's LinearLayout root, which bind needs for its
    // cast. The manual addView that follows requires a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.nnl_appsdk_list_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    // With seven lookups, a layout missing only tv_last_used still has six views found and then
    // discarded. The exception then names tv_last_used, and no partially built binding is
    // returned.
    missingId: {
      id = R.id.list_item_expand_icon;
      ImageView listItemExpandIcon = ViewBindings.findChildViewById(rootView, id);
      if (listItemExpandIcon == null) {
        break missingId;
      }

      id = R.id.list_item_name;
      TextView listItemName = ViewBindings.findChildViewById(rootView, id);
      if (listItemName == null) {
        break missingId;
      }

      id = R.id.list_item_remove_button;
      ImageView listItemRemoveButton = ViewBindings.findChildViewById(rootView, id);
      if (listItemRemoveButton == null) {
        break missingId;
      }

      id = R.id.list_item_rename_button;
      ImageView listItemRenameButton = ViewBindings.findChildViewById(rootView, id);
      if (listItemRenameButton == null) {
        break missingId;
      }

      id = R.id.ll_dpk_list;
      LinearLayout llDpkList = ViewBindings.findChildViewById(rootView, id);
      if (llDpkList == null) {
        break missingId;
      }

      id = R.id.ll_list_header;
      RelativeLayout llListHeader = ViewBindings.findChildViewById(rootView, id);
      if (llListHeader == null) {
        break missingId;
      }

      id = R.id.tv_last_used;
      TextView tvLastUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvLastUsed == null) {
        break missingId;
      }

      // The cast requires the row's root element to be a LinearLayout; any other root type throws
      // a ClassCastException here.
      return new NnlAppsdkListItemRowBinding((LinearLayout) rootView, listItemExpandIcon,
          listItemName, listItemRemoveButton, listItemRenameButton, llDpkList, llListHeader,
          tvLastUsed);
    }
    // getResources().getResourceName turns the int ID held in id back into its package:type/entry
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
