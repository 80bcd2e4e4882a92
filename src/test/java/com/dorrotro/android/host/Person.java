package com.dorrotro.android.host;

import android.app.Activity;
import android.widget.ListView;

import com.dorrotro.android.client.asm.authui.pin.PINActivity;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.uaf.framework.service.SelectAuthenticatorActivity;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a person does on the screens of a UAF operation: picks the PIN authenticator, confirms the transaction and
 * enters the PIN.
 */
public final class Person {
    private Person() {
    }

    /**
     * Answers a screen the app started: on the authenticator choice picks "PIN"; on the transaction confirmation
     * confirms; on the PIN pad enters {@code pin}, a second time when the pad stays to confirm a new PIN. Other screens
     * are left alone.
     */
    public static void answer(Activity screen, String pin) {
        if (screen instanceof SelectAuthenticatorActivity) {
            ListView list = screen.findViewById(com.dorrotro.android.mfac.uaf.R.id.auth_list_view);
            for (int i = 0; i < list.getCount(); i++) {
                // Every item titled "PIN" is clicked, not just the first one.
                if (((SelectAuthenticatorActivity.Choice) list.getItemAtPosition(i)).getTitle().equals("PIN")) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        if (screen instanceof ConfirmationActivity) {
            // The authorize button belongs to the most recently shown dialog, not to the activity.
            ShadowDialog.getLatestDialog().findViewById(com.dorrotro.android.common.R.id.authorize_button).performClick();
        }
        // The PIN is entered at most twice. The loop stops early when the pad finishes after the
        // first entry.
        for (int i = 0; screen instanceof PINActivity && i < 2 && !screen.isFinishing(); i++) {
            enterPin(screen, pin);
        }
    }

    /** Types {@code pin} on the PIN pad and presses OK. */
    public static void enterPin(Activity pad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Digit buttons are looked up by name in the pad's package. The PIN may hold only
            // characters that have a numeric_keyboard_button_ id.
            pad.findViewById(pad.getResources().getIdentifier("numeric_keyboard_button_" + digit, "id", pad.getPackageName())).performClick();
        }
        pad.findViewById(com.dorrotro.android.client.asm.authui.pin.R.id.numeric_keyboard_button_ok).performClick();
    }
}
