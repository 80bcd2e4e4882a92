/*
 * Base class that turns the IMethodUI calls into the hooks getInitDataUI and getUpdateDataUI. A
 * hook reports its outcome through onUICompleted, which records the state and method. The public
 * call then copies that method back into the caller's method and returns the state.
 */
package com.dorrotro.android.client.appsdk.adaptive;

import java.util.List;

public abstract class MethodUI implements IMethodUI {
    protected OperationType mOperationType;

    private AdaptiveMethod currentMethod = null;
    /**
     * OP_CANCEL is returned if a hook never calls onUICompleted.
     */
    private OperationState operationState = OperationState.OP_CANCEL;

    @Override
    public OperationState getUpdateData(AdaptiveMethod currentMethod) {
        getUpdateDataUI(currentMethod);

        if (this.currentMethod != null) {
            // On update only the data is copied, whereas init copies the whole method. The stored
            // state and method persist across calls, so a hook that skips onUICompleted returns
            // the previous outcome.
            currentMethod.data = this.currentMethod.data;
        }
        return operationState;
    }

    @Override
    public OperationState getInitData(List<AdaptiveMethod> methodGroup, AdaptiveMethod currentMethod, OperationType operationType) {
        mOperationType = operationType;
        getInitDataUI(methodGroup);

        if (this.currentMethod != null) {
            currentMethod.copyFrom(this.currentMethod);
        }
        return operationState;
    }

    protected abstract void getUpdateDataUI(AdaptiveMethod currentMethod);
    protected abstract void getInitDataUI(List<AdaptiveMethod> methodGroup);

    public void onUICompleted(AdaptiveMethod currentMethod, OperationState operationState) {
        this.operationState = operationState;
        // A null method keeps the previous one, while the state is always replaced.
        if (currentMethod != null) {
            this.currentMethod = currentMethod;
        }
    }
}
