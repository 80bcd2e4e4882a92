/*
 * Receives registration IDs on the Java side and hands each one, through the native
 * n_onRegIdReceived, to the managed RegistrationIdListener implementation. The static block
 * registers that native method with mono.android.Runtime when the class loads, before any instance
 * can be constructed or called.
 */
package mono.com.dorrotro.android.client.oobsdk.service;

public class OOBRequestProcessor_RegistrationIdListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.service.OOBRequestProcessor.RegistrationIdListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRegIdReceived:(Ljava/lang/String;)V:GetOnRegIdReceived_Ljava_lang_String_Handler:Com.Dorrotro.Android.Client.Oobsdk.Service.OOBRequestProcessor/IRegistrationIdListenerInvoker, AppSdk.Oob.Droid\n" +
			"";
		// Each __md_methods entry gives the Java native name, its JNI signature, the managed
		// handler getter and the invoker type, and ends in a newline.
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.Service.OOBRequestProcessor+IRegistrationIdListenerImplementor, AppSdk.Oob.Droid", OOBRequestProcessor_RegistrationIdListenerImplementor.class, __md_methods);
	}


	public OOBRequestProcessor_RegistrationIdListenerImplementor ()
	{
		super ();
		if (getClass () == OOBRequestProcessor_RegistrationIdListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.Service.OOBRequestProcessor+IRegistrationIdListenerImplementor, AppSdk.Oob.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRegIdReceived (java.lang.String regId)
	{
		// regId is forwarded as received, with no null check on this side.
		n_onRegIdReceived (regId);
	}

	private native void n_onRegIdReceived (java.lang.String regId);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
