/*
 * Exposes a managed REST client to Java as the SDK's IRestClient interface. Loading the class
 * registers its native method table with the Mono runtime, and constructing it activates the
 * paired managed object. Each sendRequest call passes the Gson request object and RestParams
 * straight to a native method, whose managed handler builds the response. The reference list keeps
 * objects handed over by the runtime reachable until the runtime clears it.
 */
package caltelor;

public class CustomRestClientProxy
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.appsdk_plus.IRestClient
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry names a native method, its JNI signature, the managed
		// handler getter and the managed interface type that declares it.
		__md_methods = 
			"n_sendRequest:(Lcom/google/gson/JsonObject;Lcom/dorrotro/android/client/appsdk_plus/RestParams;)Lcom/google/gson/JsonObject;:GetSendRequest_Lcom_google_gson_JsonObject_Lcom_dorrotro_android_client_appsdk_plus_RestParams_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.IRestClientInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.RestClientFactory.CustomRestClientProxy, Sbg.Bol.DorroTro.Droid", CustomRestClientProxy.class, __md_methods);
	}


	public CustomRestClientProxy ()
	{
		super ();
		// Only an exact instance activates the managed peer here, so a subclass can activate under
		// its own type name.
		if (getClass () == CustomRestClientProxy.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.RestClientFactory.CustomRestClientProxy, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}

	public CustomRestClientProxy (android.content.Context p0, java.lang.String p1)
	{
		super ();
		if (getClass () == CustomRestClientProxy.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.RestClientFactory.CustomRestClientProxy, Sbg.Bol.DorroTro.Droid", "Android.Content.Context, Mono.Android:System.String, System.Private.CoreLib", this, new java.lang.Object[] { p0, p1 });
	}


	@Override
	public com.google.gson.JsonObject sendRequest (com.google.gson.JsonObject p0, com.dorrotro.android.client.appsdk_plus.RestParams p1)
	{
		return n_sendRequest (p0, p1);
	}

	private native com.google.gson.JsonObject n_sendRequest (com.google.gson.JsonObject p0, com.dorrotro.android.client.appsdk_plus.RestParams p1);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
