package com.dorrotro.android.client.utils;

/**
 * Allow library user to specify a custom UI for the transaction confirmation user prompt.
 */
public abstract class TransactionUIFactory {

    private static TransactionUIFactory instance = new TransactionUIFactory() {
        @Override
        public ITransactionUI createTransactionUIInstance() {
            return new DefaultTransactionUI();
        }
    };

    /**
     * Allow library user to set a different instance of the TransactionUIFactory, other than the default.
     * Method is synchronized on the class.
     *
     * @param factory the factory to use from now on
     */
    public static synchronized void setInstance(TransactionUIFactory factory) {
        instance = factory;
    }

    /**
     * Should return an object implementing the {@link ITransactionUI} interface capable of
     * displaying Transaction Details along with the Accept\Decline buttons or canceling the
     * ongoing transaction.
     *
     * @return a new transaction UI instance
     */
    public abstract ITransactionUI createTransactionUIInstance();

    public static TransactionUIFactory getInstance() {
        return instance;
    }

}
