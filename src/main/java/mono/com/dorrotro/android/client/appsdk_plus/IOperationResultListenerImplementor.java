/*
 * Bridges a Java listener interface for operation results to a managed implementation running on
 * the Mono runtime. Loading the class registers three native method bindings, and the constructor
 * activates the managed peer. Each public callback passes its arguments unchanged to its native
 * counterpart, where managed code handles it. The reference methods let the runtime pin objects to
 * this peer and later release them.
 */
package mono.com.dorrotro.android.client.appsdk_plus;

public class IOperationResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.appsdk_plus.IOperationResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry holds colon-separated fields: the native method name, its
		// JNI signature, the managed handler getter, and the managed type with its assembly. The
		// trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onComplete:(Lcom/dorrotro/android/client/appsdk_plus/OperationResultListener$ListenerOperationType;Lcom/dorrotro/android/client/appsdk_plus/IOperationResultListener$OperationData;Ljava/util/HashMap;)V:GetOnComplete_Lcom_dorrotro_android_client_appsdk_plus_OperationResultListener_ListenerOperationType_Lcom_dorrotro_android_client_appsdk_plus_IOperationResultListener_OperationData_Ljava_util_HashMap_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.IOperationResultListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_onFailure:(Lcom/dorrotro/android/client/appsdk_plus/OperationResultListener$ListenerOperationType;Ljava/lang/RuntimeException;Ljava/util/HashMap;)V:GetOnFailure_Lcom_dorrotro_android_client_appsdk_plus_OperationResultListener_ListenerOperationType_Ljava_lang_RuntimeException_Ljava_util_HashMap_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.IOperationResultListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_onSessionDataUpdated:(Lcom/dorrotro/android/client/appsdk_plus/SessionData;)V:GetOnSessionDataUpdated_Lcom_dorrotro_android_client_appsdk_plus_SessionData_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.IOperationResultListener, AppSdk.Plus.Droid\n" +
			"";
		// Runs once at class initialisation, so the native methods are bound before any instance
		// can call them.
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Appsdk_plus.IOperationResultListenerImplementor, AppSdk.Plus.Droid", IOperationResultListenerImplementor.class, __md_methods);
	}


	public IOperationResultListenerImplementor ()
	{
		super ();
		// Activation runs only when the runtime class is exactly this one; a Java subclass skips
		// it here.
		if (getClass () == IOperationResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Appsdk_plus.IOperationResultListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The completion, failure and session-update callbacks all forward their arguments as
	 * received, nulls included, with no checks on the Java side.
	 */
	public void onComplete (com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType p0, com.dorrotro.android.client.appsdk_plus.IOperationResultListener.OperationData p1, java.util.HashMap p2)
	{
		n_onComplete (p0, p1, p2);
	}

	private native void n_onComplete (com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType p0, com.dorrotro.android.client.appsdk_plus.IOperationResultListener.OperationData p1, java.util.HashMap p2);


	public void onFailure (com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType p0, java.lang.RuntimeException p1, java.util.HashMap p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (com.dorrotro.android.client.appsdk_plus.OperationResultListener.ListenerOperationType p0, java.lang.RuntimeException p1, java.util.HashMap p2);


	public void onSessionDataUpdated (com.dorrotro.android.client.appsdk_plus.SessionData p0)
	{
		n_onSessionDataUpdated (p0);
	}

	private native void n_onSessionDataUpdated (com.dorrotro.android.client.appsdk_plus.SessionData p0);

	/**
	 * Created on the first add, so a peer that never holds references allocates no list; clearing
	 * keeps the list for reuse.
	 */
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
