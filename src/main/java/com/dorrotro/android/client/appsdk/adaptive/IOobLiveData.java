package com.dorrotro.android.client.appsdk.adaptive;

import com.dorrotro.android.client.appsdk.ResultType;

/**
 * IOobLiveData is an interface which is used by {@link FidoOOBAuthMethodUI} to show the out-of-band (QR code) operation.
 */
public interface IOobLiveData {

    void onOperationStarted(OobInformation oobInformation, IMethodUI.OperationType operationType);

    void onOobReceived(String oobData);

    void onOperationCompleted(ResultType resultType, String message);

    void onFinish();
}
