package com.dorrotro.android.client.appsdk.adaptive;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;

public class AdaptiveMethod implements Cloneable {

    public static final String OTP = "otp";
    public static final String IDENTIFIER = "identifier";
    public static final String SCAN_REFERENCE_ID = "scanReferenceId";
    public static final String STATE_PENDING = "PENDING";
    public static final String STATE_AWAITING_USER_ACTION = "AWAITING_USER_ACTION";
    public static final String STATE_SUCCEEDED = "SUCCEEDED";
    public static final String STATE_FAILED = "FAILED";
    public static final String STATE_CANCELLED = "CANCELLED";
    public static final String STATE_LOCKED = "LOCKED";

    @Expose public String name; // method name
    @Expose public String type; // method type

    //DATA field will contain data actual for CURRENT flow
    @Expose public JsonObject data;
    @Expose public String statusHandle; // handle retrieved by the server to be correlated with the status message
    @Expose public String state; // method state, one of the STATE_ values
    @Expose public String errorCode; // error code reported by the server
    @Expose public String description; // server's description of the operation
    @Expose public Integer createdTimestamp; // Optional server-specified timestamp of when this method was created
    @Expose public Long lifetimeMillis; // server's preference as to how long to keep a method after it is registered

    public AdaptiveMethod() {
    }

    public boolean checkMethodType(String type) {
        return this.type.equals(type);
    }

    public void copyFrom(AdaptiveMethod m) {
        data = m.data;
        type = m.type;
        name = m.name;
        state = m.state;
        statusHandle = m.statusHandle;
        errorCode = m.errorCode;
        createdTimestamp = m.createdTimestamp;
        lifetimeMillis = m.lifetimeMillis;
    }

    public boolean isSameTypeName(AdaptiveMethod m) {
        return m != null &&
                this.type.equals(m.type) &&
                this.name.equals(m.name);
    }

    public AdaptiveMethod(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @NonNull
    @Override
    public AdaptiveMethod clone() {
        try {
            return (AdaptiveMethod) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("%s:{type:%s,name:%s%s%s%s%s%s}", AdaptiveMethod.class.getSimpleName(),
                type,
                name,
                state != null ? ",state:" + state : "",
                statusHandle != null ? ",statusHandle:" + statusHandle : "",
                errorCode != null ? ",errorCode:" + errorCode : "",
                createdTimestamp != null ? ",createdTimestamp:" + createdTimestamp : "",
                lifetimeMillis != null ? ",lifetimeMillis:" + lifetimeMillis : ""
        );
    }

    public enum QuickType {
        QUICK_FIDO_ONLY("Fido Only"),
        QUICK_EXTERNAL_ONLY("External Only"),
        QUICK_FIDO_OR_EXTERNAL("Fido Or External"),
        QUICK_EXTERNAL_AND_FIDO("External And Fido"),
        QUICK_NONE("None")
        ;

        public final String title;

        QuickType(String title) {
            this.title = title;
        }
    }
}
