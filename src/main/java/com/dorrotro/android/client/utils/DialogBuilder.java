package com.dorrotro.android.client.utils;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.dorrotro.android.common.R;

/**
 * This class provides SDK alert with specific style
 */
public class DialogBuilder extends AlertDialog.Builder {

    private DialogBuilder(Context context) {
        super(context);
    }

    /**
     * Gets an instance of {@link AlertDialog.Builder} based on common SDK style
     * @param context Context
     * @return builder
     */
    public static DialogBuilder getInstance(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context should not be null");
        }

        Context theContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog);
        return new DialogBuilder(theContext);
    }

    /**
     * Creates and configures {@link AlertDialog}
     *
     * @param view view representing SDK alert
     *
     * @return an instance of {@link AlertDialog}
     */
    public AlertDialog create(View view){
        final AlertDialog alertDialog = create();
        alertDialog.setView(view, 0, 0, 0, 0);
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
