/*
 * Binds the sign-up form dialog layout, whose root is a ScrollView, to typed fields. inflate
 * builds R.layout.sign_up_form_dialog and hands the root to bind. bind looks up the next button,
 * the cancel icon, an error message and, for each of email, full name, phone and user name, an ll
 * layout, a title, an input and a message view. Every lookup must succeed before the binding
 * exists, so a caller holding an instance can use all twenty fields without null checks.
 */
package com.dorrotro.android.client.appsdk.adaptive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.appsdk.adaptive.R;

public final class SignUpFormDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final ImageView iconCancel;

  /**
   * The four input fields are EditTexts; their ids follow the input_ prefix in bind.
   */
  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final EditText inputFullName;

  @NonNull
  public final EditText inputPhone;

  @NonNull
  public final EditText inputUserName;

  /**
   * The four ll fields are found by ll_ ids and typed as LinearLayout; bind does not check how
   * they nest with the other views.
   */
  @NonNull
  public final LinearLayout llEmail;

  @NonNull
  public final LinearLayout llFullName;

  @NonNull
  public final LinearLayout llPhone;

  @NonNull
  public final LinearLayout llUserName;

  /**
   * Each message field pairs with one input by name, while messageError below is a single extra
   * TextView not tied to any one input.
   */
  @NonNull
  public final TextView messageEmail;

  @NonNull
  public final TextView messageError;

  @NonNull
  public final TextView messageFullName;

  @NonNull
  public final TextView messagePhone;

  @NonNull
  public final TextView messageUserName;

  /**
   * Title TextViews are found by title_ ids; all four must exist just like the inputs and
   * messages.
   */
  @NonNull
  public final TextView titleEmail;

  @NonNull
  public final TextView titleFullName;

  @NonNull
  public final TextView titlePhone;

  @NonNull
  public final TextView titleUserName;

  private SignUpFormDialogBinding(@NonNull ScrollView rootView, @NonNull Button btnNext,
      @NonNull ImageView iconCancel, @NonNull EditText inputEmail,
      @NonNull EditText inputFullName, @NonNull EditText inputPhone,
      @NonNull EditText inputUserName, @NonNull LinearLayout llEmail,
      @NonNull LinearLayout llFullName, @NonNull LinearLayout llPhone,
      @NonNull LinearLayout llUserName, @NonNull TextView messageEmail,
      @NonNull TextView messageError, @NonNull TextView messageFullName,
      @NonNull TextView messagePhone, @NonNull TextView messageUserName,
      @NonNull TextView titleEmail, @NonNull TextView titleFullName,
      @NonNull TextView titlePhone, @NonNull TextView titleUserName) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.iconCancel = iconCancel;
    this.inputEmail = inputEmail;
    this.inputFullName = inputFullName;
    this.inputPhone = inputPhone;
    this.inputUserName = inputUserName;
    this.llEmail = llEmail;
    this.llFullName = llFullName;
    this.llPhone = llPhone;
    this.llUserName = llUserName;
    this.messageEmail = messageEmail;
    this.messageError = messageError;
    this.messageFullName = messageFullName;
    this.messagePhone = messagePhone;
    this.messageUserName = messageUserName;
    this.titleEmail = titleEmail;
    this.titleFullName = titleFullName;
    this.titlePhone = titlePhone;
    this.titleUserName = titleUserName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SignUpFormDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the ScrollView root stays detached and gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignUpFormDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here; attaching happens below. Passing
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.sign_up_form_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignUpFormDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order of 19 ids, and id is reassigned before each one, so the
    // exception always names the first absent view; if both message_phone and title_phone are
    // missing, only message_phone is reported.
    missingId: {
      id = R.id.btn_next;
      // findChildViewById searches the views below rootView, so a matching id on the root itself
      // is not found.
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.icon_cancel;
      ImageView iconCancel = ViewBindings.findChildViewById(rootView, id);
      if (iconCancel == null) {
        break missingId;
      }

      id = R.id.input_email;
      EditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_full_name;
      EditText inputFullName = ViewBindings.findChildViewById(rootView, id);
      if (inputFullName == null) {
        break missingId;
      }

      id = R.id.input_phone;
      EditText inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      id = R.id.input_user_name;
      EditText inputUserName = ViewBindings.findChildViewById(rootView, id);
      if (inputUserName == null) {
        break missingId;
      }

      id = R.id.ll_email;
      LinearLayout llEmail = ViewBindings.findChildViewById(rootView, id);
      if (llEmail == null) {
        break missingId;
      }

      id = R.id.ll_full_name;
      LinearLayout llFullName = ViewBindings.findChildViewById(rootView, id);
      if (llFullName == null) {
        break missingId;
      }

      id = R.id.ll_phone;
      LinearLayout llPhone = ViewBindings.findChildViewById(rootView, id);
      if (llPhone == null) {
        break missingId;
      }

      id = R.id.ll_user_name;
      LinearLayout llUserName = ViewBindings.findChildViewById(rootView, id);
      if (llUserName == null) {
        break missingId;
      }

      id = R.id.message_email;
      TextView messageEmail = ViewBindings.findChildViewById(rootView, id);
      if (messageEmail == null) {
        break missingId;
      }

      id = R.id.message_error;
      TextView messageError = ViewBindings.findChildViewById(rootView, id);
      if (messageError == null) {
        break missingId;
      }

      id = R.id.message_full_name;
      TextView messageFullName = ViewBindings.findChildViewById(rootView, id);
      if (messageFullName == null) {
        break missingId;
      }

      id = R.id.message_phone;
      TextView messagePhone = ViewBindings.findChildViewById(rootView, id);
      if (messagePhone == null) {
        break missingId;
      }

      id = R.id.message_user_name;
      TextView messageUserName = ViewBindings.findChildViewById(rootView, id);
      if (messageUserName == null) {
        break missingId;
      }

      id = R.id.title_email;
      TextView titleEmail = ViewBindings.findChildViewById(rootView, id);
      if (titleEmail == null) {
        break missingId;
      }

      id = R.id.title_full_name;
      TextView titleFullName = ViewBindings.findChildViewById(rootView, id);
      if (titleFullName == null) {
        break missingId;
      }

      id = R.id.title_phone;
      TextView titlePhone = ViewBindings.findChildViewById(rootView, id);
      if (titlePhone == null) {
        break missingId;
      }

      id = R.id.title_user_name;
      TextView titleUserName = ViewBindings.findChildViewById(rootView, id);
      if (titleUserName == null) {
        break missingId;
      }

      // The root must be a ScrollView, otherwise this cast throws ClassCastException after all
      // child lookups have passed.
      return new SignUpFormDialogBinding((ScrollView) rootView, btnNext, iconCancel, inputEmail,
          inputFullName, inputPhone, inputUserName, llEmail, llFullName, llPhone, llUserName,
          messageEmail, messageError, messageFullName, messagePhone, messageUserName, titleEmail,
          titleFullName, titlePhone, titleUserName);
    }
    // Reached only through a break, where id is the failing lookup; getResourceName turns it into
    // its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
