/*
 * Holds a replaceable global factory for the try-FIDO UI; by default it creates DefaultTryFidoUi.
 */
package com.dorrotro.android.client.appsdk.common;

public abstract class TryFidoUiFactory {

    private static TryFidoUiFactory instance = new TryFidoUiFactory() {
        @Override
        public ITryFidoUi createTryFidoUiInstance() {
            return new DefaultTryFidoUi();
        }
    };

    /**
     * Replaces the factory for all later getInstance callers.
     */
    public static void setInstance(TryFidoUiFactory anInstance) {
        synchronized (TryFidoUiFactory.class) {
            instance = anInstance;
        }
    }

    public static TryFidoUiFactory getInstance() {
        return instance;
    }

    public abstract ITryFidoUi createTryFidoUiInstance();
}
