/*
 * Builds and drives the numeric PIN entry screen: the constructor replaces the activity's content
 * with the inflated layout, picks the title and allowed length range from the pad type, and wires
 * the ten digit buttons, backspace and OK to a PinInputLayoutBase. Each key press reports
 * onKeyDown to the PinManageProcess before the digits change, and OK hands the collected PIN to
 * onEnter. The input layout holds the digits; this class only masks them on screen and carries
 * them across activity recreation through onSaveState and onRestoreState.
 */
package com.dorrotro.android.client.asm.authui.pin.pinpad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorrotro.android.client.asm.authui.pin.R;
import com.dorrotro.android.client.asm.authui.pin.databinding.NnlAsmPinUiBinding;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;
import com.dorrotro.android.client.asm.pinmanagement.PinInputLayoutBase;

/**
 * The numeric pin pad of PINActivity: shows the nnl_asm_pin_ui layout in the activity, collects the digits
 * and hands the PIN to the PinManageProcess when OK is pressed.
 */
public class PinPad {
    /**
     * Bundle key under which the digits entered so far survive activity recreation.
     */
    private static final String KEY_PIN = "PINPAD_PIN";

    /**
     * What the pin pad asks for.
     */
    public enum TYPE {
        CREATE_PIN,
        CONFIRM_PIN,
        ENTER_PIN,
        OLD_PIN,
        NEW_PIN_1,
        NEW_PIN_2,
        INVALID_TYPE
    }

    private final NnlAsmPinUiBinding binding;
    private final PinManageProcess process;
    private final String promptText;
    private final PinInputLayoutBase input;

    public PinPad(Activity activity, PinManageProcess process, TYPE type, int orientation,
                  PinDatabase.PinConfig pinConfig, int pinLengthMin, String promptText) {
        this.process = process;
        this.promptText = promptText;

        binding = NnlAsmPinUiBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());

        binding.title.setText(titleOf(type));
        binding.subTitle.setText(promptText);

        // Only a new PIN (CREATE_PIN, NEW_PIN_1) is held to the configured minimum and gets the
        // rule texts shown; other types take pinLengthMin as their minimum.
        boolean newPin = type == TYPE.CREATE_PIN || type == TYPE.NEW_PIN_1;
        int minLength = newPin ? pinConfig.minLength : pinLengthMin;
        // Creating or confirming uses the configured maximum; entering or the old PIN widens it to
        // pinLengthMin when that is larger, e.g. pinLengthMin 10 and maxLength 8 give a range of
        // 10 to 10.
        int maxLength = newPin || type == TYPE.CONFIRM_PIN || type == TYPE.NEW_PIN_2 ? pinConfig.maxLength : Math.max(pinLengthMin, pinConfig.maxLength);
        int requirements = newPin ? View.VISIBLE : View.GONE;
        binding.pinRequirementsText.setVisibility(requirements);
        binding.pinLengthText.setVisibility(requirements);
        binding.repeatedText.setVisibility(requirements);
        binding.sequentialText.setVisibility(requirements);
        binding.pinLengthText.setText(activity.getString(R.string.nnl_asm_pin_length_rule, pinConfig.minLength, pinConfig.maxLength));
        binding.repeatedText.setText(activity.getString(R.string.nnl_asm_pin_repeated_rule, pinConfig.maxRepeatDigits));
        binding.sequentialText.setText(activity.getString(R.string.nnl_asm_pin_sequential_rule, pinConfig.maxSequentialDigits));

        // Without a key listener and focus the text field takes no typing, so digits arrive only
        // through the pad buttons.
        binding.pinText.setKeyListener(null);
        binding.pinText.setFocusable(false);

        input = new PinInputLayoutBase() {
            @Override
            protected void draw(String oldPin, String newPin, String added, boolean cancelled) {
                // Shows one bullet per entered digit, never the digits themselves.
                StringBuilder masked = new StringBuilder();
                for (int i = 0; i < newPin.length(); i++) {
                    masked.append('\u2022');
                }
                binding.pinText.setText(masked);
            }
        };
        input.setRange(minLength, maxLength);
        // OK starts disabled and is enabled only while the input layout reports the PIN as valid.
        input.setPinStateChangeListener(isValid -> binding.numericKeyboardButtonOk.setEnabled(isValid));
        binding.numericKeyboardButtonOk.setEnabled(false);

        Button[] digits = {binding.numericKeyboardButton0, binding.numericKeyboardButton1, binding.numericKeyboardButton2,
                binding.numericKeyboardButton3, binding.numericKeyboardButton4, binding.numericKeyboardButton5,
                binding.numericKeyboardButton6, binding.numericKeyboardButton7, binding.numericKeyboardButton8,
                binding.numericKeyboardButton9};
        // The array index equals the digit, so button i appends the string for i.
        for (int i = 0; i < digits.length; i++) {
            final String digit = Integer.toString(i);
            digits[i].setOnClickListener(v -> {
                process.onKeyDown();
                input.append(digit);
            });
        }
        binding.numericKeyboardButtonBackspace.setOnClickListener(v -> {
            process.onKeyDown();
            input.removeLastDigit();
        });
        binding.numericKeyboardButtonOk.setOnClickListener(v -> {
            String pin = input.getPin();
            // Checks the minimum length again before handing the PIN on.
            if (pin.length() >= minLength) {
                process.onEnter(pin);
            }
        });
    }

    private static int titleOf(TYPE type) {
        switch (type) {
            case CREATE_PIN:
                return R.string.nnl_asm_pin_title_create;
            case CONFIRM_PIN:
                return R.string.nnl_asm_pin_title_confirm;
            case OLD_PIN:
                return R.string.nnl_asm_pin_title_old;
            case NEW_PIN_1:
                return R.string.nnl_asm_pin_title_new;
            case NEW_PIN_2:
                return R.string.nnl_asm_pin_title_new_confirm;
            case ENTER_PIN:
            default:
                return R.string.nnl_asm_pin_title_enter;
        }
    }

    /**
     * Shows an information or error message in place of the prompt; null shows the prompt again.
     */
    public void setInfoText(Activity activity, String text) {
        binding.subTitle.setText(text != null ? text : promptText);
    }

    /**
     * Clears the entered digits.
     */
    public void reset() {
        input.reset(true);
    }

    public void onSaveState(Bundle bundle) {
        bundle.putString(KEY_PIN, input.getPin());
    }

    public void onRestoreState(Bundle bundle) {
        if (bundle != null && bundle.getString(KEY_PIN) != null) {
            // Resets before appending so the saved digits are not added after any already present;
            // a null bundle or a missing key leaves the input unchanged.
            input.reset(false);
            input.append(bundle.getString(KEY_PIN));
        }
    }
}
