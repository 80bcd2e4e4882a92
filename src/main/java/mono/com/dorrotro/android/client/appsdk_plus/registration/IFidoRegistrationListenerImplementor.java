/*
 * Lets a managed implementation receive registration and deregistration outcomes through a Java
 * listener interface. Loading the class registers three native bindings with the Mono runtime, and
 * construction activates the matching managed peer. Each callback forwards its single argument to
 * the native method named for it. The reference list keeps objects reachable through this peer
 * until the runtime clears it.
 */
package mono.com.dorrotro.android.client.appsdk_plus.registration;

public class IFidoRegistrationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.appsdk_plus.registration.IFidoRegistrationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are three entries, one per callback, each in the same colon-separated layout:
		// native name, JNI signature, handler getter, then managed type and assembly.
		__md_methods = 
			"n_onDeregisterFailed:(Lcom/dorrotro/android/client/appsdk/ResultType;)V:GetOnDeregisterFailed_Lcom_dorrotro_android_client_appsdk_ResultType_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.Registration.IFidoRegistrationListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_onRegisterCompleted:(Lcom/dorrotro/android/client/appsdk_plus/AuthenticationData;)V:GetOnRegisterCompleted_Lcom_dorrotro_android_client_appsdk_plus_AuthenticationData_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.Registration.IFidoRegistrationListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_onRegisterFailed:(Lcom/dorrotro/android/client/appsdk/ResultType;)V:GetOnRegisterFailed_Lcom_dorrotro_android_client_appsdk_ResultType_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.Registration.IFidoRegistrationListenerInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Appsdk_plus.Registration.IFidoRegistrationListenerImplementor, AppSdk.Plus.Droid", IFidoRegistrationListenerImplementor.class, __md_methods);
	}


	public IFidoRegistrationListenerImplementor ()
	{
		super ();
		// Because of the exact-class test, an instance of a subclass is not activated under this
		// type's name.
		if (getClass () == IFidoRegistrationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Appsdk_plus.Registration.IFidoRegistrationListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Both failure callbacks take a result type, while completion takes authentication data; none
	 * of them validates its argument before crossing to native code.
	 */
	public void onDeregisterFailed (com.dorrotro.android.client.appsdk.ResultType p0)
	{
		n_onDeregisterFailed (p0);
	}

	private native void n_onDeregisterFailed (com.dorrotro.android.client.appsdk.ResultType p0);


	public void onRegisterCompleted (com.dorrotro.android.client.appsdk_plus.AuthenticationData p0)
	{
		n_onRegisterCompleted (p0);
	}

	private native void n_onRegisterCompleted (com.dorrotro.android.client.appsdk_plus.AuthenticationData p0);


	public void onRegisterFailed (com.dorrotro.android.client.appsdk.ResultType p0)
	{
		n_onRegisterFailed (p0);
	}

	private native void n_onRegisterFailed (com.dorrotro.android.client.appsdk.ResultType p0);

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
