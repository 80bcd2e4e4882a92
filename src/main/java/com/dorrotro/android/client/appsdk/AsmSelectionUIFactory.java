package com.dorrotro.android.client.appsdk;

/**
 * Creates the {@link AsmSelectionUI}
 */
public abstract class AsmSelectionUIFactory {

    public abstract AsmSelectionUI createAsmSelectionUIInstance();
}
