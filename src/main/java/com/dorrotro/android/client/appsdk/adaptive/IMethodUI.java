/*
 * Contract for per-method UI handlers in the adaptive flow: getInitData prepares a method,
 * getUpdateData advances it, and both return an OperationState telling the caller how to continue.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import java.util.List;

public interface IMethodUI
{
    public enum OperationType
    {
        REGISTRATION,
        AUTHENTICATION,
    }

    public enum OperationState
    {
        OP_INIT,
        OP_UPDATE,
        OP_SUCCESS,
        OP_CANCEL,
        OP_LOCKED
    }

    public OperationState getInitData(List<AdaptiveMethod> methodGroup, AdaptiveMethod currentMethod, OperationType operationType);

    public void finish (AdaptiveMethod currentMethod);

    public OperationState getUpdateData(AdaptiveMethod currentMethod);
}
