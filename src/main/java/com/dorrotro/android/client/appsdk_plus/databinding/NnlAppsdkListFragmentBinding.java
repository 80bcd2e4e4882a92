/*
 * Binds the list fragment layout: a RelativeLayout root with a remove-all button, a text view
 * emptylvTokens, a RecyclerView, a top LinearLayout and a title text. inflate creates the
 * hierarchy from R.layout.nnl_appsdk_list_fragment and hands it to bind. bind checks btnRemoveAll,
 * emptylvTokens, ll_tokens, lyt_top and tv_list_title in that order. It builds the binding only
 * when all five exist and otherwise throws with the first missing name.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlAppsdkListFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnRemoveAll;

  @NonNull
  public final TextView emptylvTokens;

  /**
   * The field is a RecyclerView despite its ll prefix. The layout element with ID ll_tokens must
   * be of that type for the lookup assignment to succeed.
   */
  @NonNull
  public final RecyclerView llTokens;

  @NonNull
  public final LinearLayout lytTop;

  @NonNull
  public final TextView tvListTitle;

  private NnlAppsdkListFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnRemoveAll, @NonNull TextView emptylvTokens,
      @NonNull RecyclerView llTokens, @NonNull LinearLayout lytTop, @NonNull TextView tvListTitle) {
    this.rootView = rootView;
    this.btnRemoveAll = btnRemoveAll;
    this.emptylvTokens = emptylvTokens;
    this.llTokens = llTokens;
    this.lytTop = lytTop;
    this.tvListTitle = tvListTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the RelativeLayout root rather than the parent, so bind
    // receives the right view. A true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.nnl_appsdk_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the missing ID is reported.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first failure. If both emptylvTokens and
      // lyt_top were absent, only emptylvTokens would appear in the exception message.
      id = R.id.btnRemoveAll;
      Button btnRemoveAll = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAll == null) {
        break missingId;
      }

      id = R.id.emptylvTokens;
      TextView emptylvTokens = ViewBindings.findChildViewById(rootView, id);
      if (emptylvTokens == null) {
        break missingId;
      }

      id = R.id.ll_tokens;
      RecyclerView llTokens = ViewBindings.findChildViewById(rootView, id);
      if (llTokens == null) {
        break missingId;
      }

      id = R.id.lyt_top;
      LinearLayout lytTop = ViewBindings.findChildViewById(rootView, id);
      if (lytTop == null) {
        break missingId;
      }

      id = R.id.tv_list_title;
      TextView tvListTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvListTitle == null) {
        break missingId;
      }

      // The root must be a RelativeLayout to match getRoot's declared type; any other root class
      // fails this cast with a ClassCastException.
      return new NnlAppsdkListFragmentBinding((RelativeLayout) rootView, btnRemoveAll,
          emptylvTokens, llTokens, lytTop, tvListTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
