/*
 * Gathers session, profile, extra info, out-of-band reference, operation and
 * platform-authenticator data into one mutable holder. setAuthenticationData copies another
 * instance over this one, and toString prints only the fields that are set.
 */
package com.dorrotro.android.client.appsdk_plus;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;

import java.util.HashMap;

public class AuthenticationData {
	public static final String USER_NAME = "userName";

	public SessionData sessionData;
	public HashMap<String, String> profileData;
	public JsonObject additionalInfo;
	public String oobRefId;
	public AppSDK2.Operation operation;
	public String quickData;
	public boolean isPlatformAuthenticator;

	/**
	 * Copies references rather than contents, so both objects then share the same sessionData,
	 * profile map and JsonObject; a null authData throws NullPointerException.
	 */
	public void setAuthenticationData(AuthenticationData authData) {
		this.sessionData = authData.sessionData;
		this.profileData = authData.profileData;
		this.additionalInfo = authData.additionalInfo;
		this.oobRefId = authData.oobRefId;
		this.operation = authData.operation;
		this.quickData = authData.quickData;
		this.isPlatformAuthenticator = authData.isPlatformAuthenticator;
	}

	@NonNull
	@Override
	public String toString() {
		// Parts appear in a fixed order and null ones are left out; for example, with only
		// quickData set to "q" the result is AuthenticationData:{,quickData:q}.
		return String.format("%s:{%s%s%s%s%s%s%s}", "AuthenticationData",
				sessionData != null ? "session:"+ sessionData.getMap() : "",
				profileData != null ? ",profileData:"+ profileData : "",
				additionalInfo != null ? ",additionalInfo:"+additionalInfo : "",
				quickData != null ? ",quickData:"+quickData : "",
				oobRefId != null ? ",oobRefId:"+ oobRefId : "",
				operation != null ? ",operation:"+ operation :"",
				isPlatformAuthenticator ? ",platformAuthenticator" : "");
	}
}
