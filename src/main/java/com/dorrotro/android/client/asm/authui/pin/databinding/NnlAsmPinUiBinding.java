/*
 * View binding for the PIN entry layout nnl_asm_pin_ui. inflate loads the layout and passes its
 * root to bind, which looks up each of the nineteen required child views by id: twelve keypad
 * buttons, six TextViews and the EditText. Each lookup is checked in a fixed order, and
 * construction happens only after all succeed. The result exposes every child through a public
 * final field, plus the root through getRoot. If any view is missing, bind throws a
 * NullPointerException naming the first absent id, so a layout edit that drops or renames an id
 * fails as soon as the screen is bound.
 */
package com.dorrotro.android.client.asm.authui.pin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorrotro.android.client.asm.authui.pin.R;

/**
 * Instances exist only through bind, so every field below refers to a view that bind found under
 * the same root.
 */
public final class NnlAsmPinUiBinding implements ViewBinding {
  /**
   * The exact view given to bind, either the freshly inflated layout root or a view the caller
   * inflated itself.
   */
  @NonNull
  private final View rootView;

  /**
   * Digit keys 0 to 9: the number in each field name matches the suffix of its layout id, for
   * example numeric_keyboard_button_7 binds to numericKeyboardButton7.
   */
  @NonNull
  public final Button numericKeyboardButton0;

  @NonNull
  public final Button numericKeyboardButton1;

  @NonNull
  public final Button numericKeyboardButton2;

  @NonNull
  public final Button numericKeyboardButton3;

  @NonNull
  public final Button numericKeyboardButton4;

  @NonNull
  public final Button numericKeyboardButton5;

  @NonNull
  public final Button numericKeyboardButton6;

  @NonNull
  public final Button numericKeyboardButton7;

  @NonNull
  public final Button numericKeyboardButton8;

  @NonNull
  public final Button numericKeyboardButton9;

  /**
   * Bound to numeric_keyboard_button_backspace, the one keypad button without a digit apart from
   * OK.
   */
  @NonNull
  public final Button numericKeyboardButtonBackspace;

  /**
   * Bound to numeric_keyboard_button_ok, the last button checked in bind.
   */
  @NonNull
  public final Button numericKeyboardButtonOk;

  /**
   * Each TextView field and pinText is bound to a layout id spelled exactly like the field name.
   */
  @NonNull
  public final TextView pinLengthText;

  @NonNull
  public final TextView pinRequirementsText;

  /**
   * The only EditText in the binding. A view with this id that is not an EditText would fail at
   * assignment in bind rather than at the null check.
   */
  @NonNull
  public final EditText pinText;

  @NonNull
  public final TextView repeatedText;

  @NonNull
  public final TextView sequentialText;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  /**
   * Private so that no caller can build a binding with unchecked or null views. bind passes the
   * views in the same order as the fields.
   */
  private NnlAsmPinUiBinding(@NonNull View rootView, @NonNull Button numericKeyboardButton0,
      @NonNull Button numericKeyboardButton1, @NonNull Button numericKeyboardButton2,
      @NonNull Button numericKeyboardButton3, @NonNull Button numericKeyboardButton4,
      @NonNull Button numericKeyboardButton5, @NonNull Button numericKeyboardButton6,
      @NonNull Button numericKeyboardButton7, @NonNull Button numericKeyboardButton8,
      @NonNull Button numericKeyboardButton9, @NonNull Button numericKeyboardButtonBackspace,
      @NonNull Button numericKeyboardButtonOk, @NonNull TextView pinLengthText,
      @NonNull TextView pinRequirementsText, @NonNull EditText pinText,
      @NonNull TextView repeatedText, @NonNull TextView sequentialText, @NonNull TextView subTitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.numericKeyboardButton0 = numericKeyboardButton0;
    this.numericKeyboardButton1 = numericKeyboardButton1;
    this.numericKeyboardButton2 = numericKeyboardButton2;
    this.numericKeyboardButton3 = numericKeyboardButton3;
    this.numericKeyboardButton4 = numericKeyboardButton4;
    this.numericKeyboardButton5 = numericKeyboardButton5;
    this.numericKeyboardButton6 = numericKeyboardButton6;
    this.numericKeyboardButton7 = numericKeyboardButton7;
    this.numericKeyboardButton8 = numericKeyboardButton8;
    this.numericKeyboardButton9 = numericKeyboardButton9;
    this.numericKeyboardButtonBackspace = numericKeyboardButtonBackspace;
    this.numericKeyboardButtonOk = numericKeyboardButtonOk;
    this.pinLengthText = pinLengthText;
    this.pinRequirementsText = pinRequirementsText;
    this.pinText = pinText;
    this.repeatedText = repeatedText;
    this.sequentialText = sequentialText;
    this.subTitle = subTitle;
    this.title = title;
  }

  /**
   * Returns the view bind received, not a newly looked-up view.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container until it is
   * added somewhere.
   */
  @NonNull
  public static NnlAsmPinUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies layout parameters during inflation even when the root is not
   * attached.
   */
  @NonNull
  public static NnlAsmPinUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent. The binding therefore always wraps the layout root.
    View root = inflater.inflate(R.layout.nnl_asm_pin_ui, parent, false);
    if (attachToParent) {
      // Attaching afterwards by hand gives the same end state as inflating with attachToRoot true,
      // while keeping root as the value bound.
      parent.addView(root);
    }
    // Any missing child makes this throw after inflation, and also after attaching when
    // attachToParent is true.
    return bind(root);
  }

  /**
   * Finds each required child under rootView in a fixed order and stops at the first one missing.
   * With two absent ids, only the earlier in this order is reported.
   */
  @NonNull
  public static NnlAsmPinUiBinding bind(@NonNull View rootView) {
    // Each lookup that fails leaves its id in "id" for the error message below.
    int id;
    // A break from this labeled block skips the constructor call and lands on the error path
    // below, with id still holding the failed lookup's id.
    missingId: {
      // id is assigned before every lookup so the error path always names the view just searched
      // for.
      id = R.id.numeric_keyboard_button_0;
      Button numericKeyboardButton0 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton0 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_1;
      Button numericKeyboardButton1 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton1 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_2;
      Button numericKeyboardButton2 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton2 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_3;
      Button numericKeyboardButton3 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton3 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_4;
      Button numericKeyboardButton4 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton4 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_5;
      Button numericKeyboardButton5 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton5 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_6;
      Button numericKeyboardButton6 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton6 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_7;
      Button numericKeyboardButton7 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton7 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_8;
      Button numericKeyboardButton8 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton8 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_9;
      Button numericKeyboardButton9 = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButton9 == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_backspace;
      Button numericKeyboardButtonBackspace = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButtonBackspace == null) {
        break missingId;
      }

      id = R.id.numeric_keyboard_button_ok;
      Button numericKeyboardButtonOk = ViewBindings.findChildViewById(rootView, id);
      if (numericKeyboardButtonOk == null) {
        break missingId;
      }

      id = R.id.pinLengthText;
      TextView pinLengthText = ViewBindings.findChildViewById(rootView, id);
      if (pinLengthText == null) {
        break missingId;
      }

      id = R.id.pinRequirementsText;
      TextView pinRequirementsText = ViewBindings.findChildViewById(rootView, id);
      if (pinRequirementsText == null) {
        break missingId;
      }

      id = R.id.pinText;
      EditText pinText = ViewBindings.findChildViewById(rootView, id);
      if (pinText == null) {
        break missingId;
      }

      id = R.id.repeatedText;
      TextView repeatedText = ViewBindings.findChildViewById(rootView, id);
      if (repeatedText == null) {
        break missingId;
      }

      id = R.id.sequentialText;
      TextView sequentialText = ViewBindings.findChildViewById(rootView, id);
      if (sequentialText == null) {
        break missingId;
      }

      id = R.id.subTitle;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null, which upholds the @NonNull field
      // annotations.
      return new NnlAsmPinUiBinding(rootView, numericKeyboardButton0, numericKeyboardButton1,
          numericKeyboardButton2, numericKeyboardButton3, numericKeyboardButton4,
          numericKeyboardButton5, numericKeyboardButton6, numericKeyboardButton7,
          numericKeyboardButton8, numericKeyboardButton9, numericKeyboardButtonBackspace,
          numericKeyboardButtonOk, pinLengthText, pinRequirementsText, pinText, repeatedText,
          sequentialText, subTitle, title);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException; callers that catch only other exception types will not
    // intercept a layout mismatch.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
