/*
 * Holds the parameters of one SDK call as an object that Gson can turn into JSON text and back.
 * The constructors fill in the server URLs, the adapter type and the discovery flag, either from a
 * config or from explicit arguments. The other fields, such as method, aaid and policy, are set by
 * callers. serialize and deserialize each build their own Gson with a custom SessionData adapter,
 * so those two adapters must agree on the format of sessionData.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.ProtocolType;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AppSdkPlusJson {

	public enum Method {
		register, authenticate, transact, checkRegPossible, checkAuthPossible, checkTransPossible, deregister, update,
		clearLocalRegistrations, hasPlatformAuthenticator}
	public static final String API_META_KEY = "API";

	public static final int API_0 = 0;
	public static final int API_1 = 1;

	@Expose public List<String> sessionKeys;
	@Expose public SessionData sessionData;
	@Expose public String transactionID;
	@Expose public boolean sendDiscoveryInfo;
	@Expose public HashMap<String,String> extras;
	@Expose public int version;
	@Expose public ProtocolType protocolType;
	@Expose public String regServerURL;
	@Expose public String authServerURL;
	@Expose public String  appIDUrl;
	@Expose public JSONObject jsonRegAuthrInfo;
	@Expose public String serverAdapter;
	@Expose public Method method;
	@Expose public String aaid;
	@Expose public String policy;
	@Expose public RegData regData;

	/**
	 * Builds a new Gson on every call and registers SessionDataDeserializer, so only sessionData
	 * goes through that adapter; every other field uses Gson's default mapping by field name.
	 */
	public static AppSdkPlusJson deserialize(String json){
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(SessionData.class, new SessionDataDeserializer())
				.create();
		return gson.fromJson(json, AppSdkPlusJson.class);
	}

	/**
	 * Mirrors deserialize: sessionData is written by SessionDataSerializer, and the output must
	 * stay readable by SessionDataDeserializer for a round trip to work.
	 */
	public String serialize(){
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(SessionData.class, new SessionDataSerializer())
				.create();
		return gson.toJson(this, AppSdkPlusJson.class);
	}

	/**
	 * Passes restClientParams as the adapter type, then sets protocolType, which the four-argument
	 * constructor never sets.
	 */
	public AppSdkPlusJson(AppSdkPlusConfig config) {
		this(config.regServerURL, config.authServerURL, config.restClientParams, config.sendDiscoveryInfo);
		this.protocolType = config.protocolType;
	}

	/**
	 * A null or empty adapterType ends up as AuthType.JSON.name(), so passing "" gives
	 * serverAdapter the value "JSON".
	 */
	public AppSdkPlusJson(String regServerURL, String authServerURL, String adapterType, boolean sendDiscoveryInfo) {
		this.regServerURL = regServerURL;
		this.authServerURL = authServerURL;

		this.serverAdapter = adapterType;
		this.sendDiscoveryInfo = sendDiscoveryInfo;

		// Fall back to the JSON adapter when none is configured
		if (serverAdapter == null || serverAdapter.isEmpty())
			this.serverAdapter = AuthType.JSON.name();
	}

}
