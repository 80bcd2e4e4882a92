/*
 * Immutable value object for one reported outcome, holding a success flag, the operation type, a
 * result or an exception, string extras and session data, all set once by the package-private
 * constructor.
 */
package com.dorrotro.android.client.appsdk_plus;

import java.util.HashMap;

public class OperationResult {
    public final Boolean isSucceeded;
    public final OperationResultListener.ListenerOperationType type;
    /**
     * The callers below leave unused fields null, such as result on failure or type on session
     * updates, so readers should null-check.
     */
    public final IOperationResultListener.OperationData result;
    public final RuntimeException exception;
    public final HashMap<String, String> extras;
    public final SessionData sessionData;

    OperationResult(Boolean isSucceeded,
                    OperationResultListener.ListenerOperationType type,
                    IOperationResultListener.OperationData result,
                    RuntimeException exception,
                    HashMap<String, String> extras,
                    SessionData sessionData) {
        this.isSucceeded = isSucceeded;
        this.type = type;
        this.result = result;
        this.exception = exception;
        this.extras = extras;
        this.sessionData = sessionData;
    }
}
