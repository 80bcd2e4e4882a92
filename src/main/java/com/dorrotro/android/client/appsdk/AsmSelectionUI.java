package com.dorrotro.android.client.appsdk;

import android.content.Context;

import java.util.List;

/**
 * UI that lets the user choose one of several ASMs / authenticators
 */
public abstract class AsmSelectionUI {

    /**
     * Operation for which the choice is made
     */
    public enum OperationType {
        REGISTRATION,
        AUTHENTICATION
    }

    /**
     * Shows the choice.
     *
     * @return index of the chosen entry of list, or a negative value if none was chosen
     */
    public abstract int openUI(Context context, List list, OperationType operationType, boolean showWhenLocked);
}
