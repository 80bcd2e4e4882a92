/*
 * Wraps one AppSDK2, built from the given context and protocol type, so that each call either
 * returns its result or throws an AppSDKException holding the failing ResultType. runOperation
 * starts an operation and processResponse handles the server's reply for the same RPData. The
 * check methods throw instead of returning a status.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ErrorInfoHelper;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.utils.ActivityProxy;

import org.json.JSONObject;

class ClientAPI {
	private final AppSDK2 sdk;

	public ClientAPI(Context context, ProtocolType protocolType) {
		sdk = new AppSDK2(context, protocolType);
	}

	/**
	 * Returns the message of a successful initOperation. For AUTH with non-empty quick data it
	 * returns null without calling the SDK.
	 */
	String runOperation(AppSDK2.Operation operation, @NonNull AppSDK2.RPData rpData) {
		// Authentication with quick data needs no server-initiated request
		if (operation.equals(AppSDK2.Operation.AUTH)) {
			QuickData quickData = rpData.quickData;
			if (quickData != null && quickData.isNotEmpty()) {
				return null;
			}
		}

		AppSDK2.ResponseData responseData = sdk.initOperation(operation, rpData);

		if (responseData.status == ResultType.SUCCESS) {
			return responseData.message;
		}

		// Any other status becomes an exception tagged with the operation's enum name, so callers
		// can tell which step failed.
		AppSDKException ex = new AppSDKException(responseData.status);
		ErrorInfoHelper.setOperationType(ex, operation.name());
		throw ex;
	}

	void checkPlatformAuthenticator(ActivityProxy ctx) {
		if (!sdk.hasPlatformAuthenticator(ctx)) {
			// A missing platform authenticator is reported as NO_MATCH rather than FAILURE.
			throw new AppSDKException(ResultType.NO_MATCH);
		}
	}

	public void checkAuthPossible(ActivityProxy ctx, String serverId) {
		// Passes a null user name to the three-argument overload.
		checkAuthPossible(ctx, serverId, null);
	}

	public void clearLocalRegistrations(ActivityProxy ctx, String serverId, String userName) {
		sdk.clearLocalRegistrations(ctx, serverId, userName);
	}

	public void checkAuthPossible(ActivityProxy ctx, String serverId, String userName) {
		ResultType rc = sdk.checkAuthPossible(ctx, serverId, userName);
		if (rc != ResultType.SUCCESS) {
			throw new AppSDKException(rc);
		}
	}

	AppSDK2.ResponseData processResponse(String json, @NonNull AppSDK2.RPData rpData) {
		AppSDK2.ResponseData responseData =
				sdk.process(rpData, json);

		if (responseData.status == ResultType.SUCCESS)
			return responseData;

		// The exception keeps the response's subsystem and, when present, its additional data.
		AppSDKException ex = new AppSDKException(responseData.status).setSubSystem(responseData.subSystem);
		JsonObject additionalData = responseData.additionalData;
		if (additionalData != null)
			ex.setAdditionalData(additionalData);
		throw ex;
	}

	JSONObject discover(ActivityProxy ctx) {
		final JSONObject disco = sdk.discover(ctx);

		// A null discovery result is turned into a FAILURE exception instead of being returned.
		if (disco == null) {
			throw new AppSDKException(ResultType.FAILURE);
		}
		return disco;
	}
}
