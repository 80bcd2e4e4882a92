/*
 * PIN pad text view whose three constructors each call applyBoldTypeface after the superclass has
 * applied XML attributes, so a bold sans-serif typeface replaces any typeface set in layout or
 * style.
 */
package com.dorrotro.android.client.asm.authui.pin.pinpad;

import android.content.Context;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBoldTypeface();
    }

    /**
     * Final, so the calls from the constructors cannot reach a subclass override before that
     * subclass is initialised.
     */
    public final void applyBoldTypeface() {
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBoldTypeface();
    }

    public CustomTextView(Context context) {
        super(context);
        applyBoldTypeface();
    }

}
