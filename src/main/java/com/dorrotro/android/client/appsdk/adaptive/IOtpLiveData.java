package com.dorrotro.android.client.appsdk.adaptive;

/**
 * IOtpLiveData is an interface which is used by {@link OtpMethodUI} to drive the OTP dialogs.
 */
public interface IOtpLiveData {

    enum OtpMethodType {
        SMS,
        EMAIL,
        SMS_EMAIL
    }

    void onGetIdentifier(IMethodUI.OperationType operationType, OtpMethodType methodType, OtpMethodUI.OtpStatus status);

    void onConfirmIdentifier(OtpMethodType methodType, String identifier);

    void onGetCode(OtpMethodUI.OtpStatus status);

    void onFinish(OtpMethodUI.OtpStatus status);
}
