/*
 * Hands an OobReceiver start callback to managed Mono code and reports back its boolean result.
 * The Java IStartListener method onStart passes the activity, message type and message to a native
 * method and returns that method's boolean unchanged. Registration runs once in the class
 * initializer, and activation runs once per exact instance in the constructor.
 */
package mono.com.dorrotro.android.client.oobsdk;

public class OobReceiver_IStartListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.OobReceiver.IStartListener
{
	public static final String __md_methods;
	static {
		// The JNI signature ends in Z, a boolean return, matching n_onStart; this single entry is
		// the only native method registered.
		__md_methods = 
			"n_onStart:(Landroid/app/Activity;Lcom/dorrotro/android/client/oobsdk/OobReceiver$MessageType;Ljava/lang/String;)Z:GetOnStart_Landroid_app_Activity_Lcom_dorrotro_android_client_oobsdk_OobReceiver_MessageType_Ljava_lang_String_Handler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/IStartListenerInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+IStartListenerImplementor, AppSdk.Plus.Droid", OobReceiver_IStartListenerImplementor.class, __md_methods);
	}
	
	public OobReceiver_IStartListenerImplementor ()
	{
		super ();
		if (getClass () == OobReceiver_IStartListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+IStartListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public boolean onStart (android.app.Activity activity, com.dorrotro.android.client.oobsdk.OobReceiver.MessageType messageType, java.lang.String message)
	{
		return n_onStart (activity, messageType, message);
	}
	
	private native boolean n_onStart (android.app.Activity activity, com.dorrotro.android.client.oobsdk.OobReceiver.MessageType messageType, java.lang.String message);

	/**
	 * Same lazily allocated reference list as the other listener peers; clearing a never-used list
	 * does nothing.
	 */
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
