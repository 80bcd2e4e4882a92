/*
 * Forwards completion of an OobReceiver operation from Java to managed Mono code, in two overloads
 * that differ only in receiving an Activity or an ActivityProxy. Both Java overloads call a
 * private native method named n_onComplete, and Java resolves which one by parameter types, so the
 * registration table lists that name twice with different JNI signatures. The constructor
 * activates the managed peer, and the reference list keeps objects the runtime adds reachable.
 */
package mono.com.dorrotro.android.client.oobsdk;

public class OobReceiver_ICompletionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.OobReceiver.ICompletionListener
{
	public static final String __md_methods;
	static {
		// The first entry, for the Activity overload, names a different handler than the second,
		// which takes the ActivityProxy; both entries point at the same managed type.
		__md_methods = 
			"n_onComplete:(Landroid/app/Activity;Lcom/dorrotro/android/client/appsdk/ResultType;Ljava/lang/String;Lcom/dorrotro/android/client/appsdk/AppSDK2$Operation;)V:GetonCompleteDeprecated_Landroid_app_Activity_Lcom_dorrotro_android_client_appsdk_ResultType_Ljava_lang_String_Lcom_dorrotro_android_client_appsdk_AppSDK2_Operation_Handler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/ICompletionListener, AppSdk.Plus.Droid\n" +
			"n_onComplete:(Lcom/dorrotro/android/client/utils/ActivityProxy;Lcom/dorrotro/android/client/appsdk/ResultType;Ljava/lang/String;Lcom/dorrotro/android/client/appsdk/AppSDK2$Operation;)V:GetOnComplete_Lcom_dorrotro_android_client_utils_ActivityProxy_Lcom_dorrotro_android_client_appsdk_ResultType_Ljava_lang_String_Lcom_dorrotro_android_client_appsdk_AppSDK2_Operation_Handler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/ICompletionListener, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+ICompletionListenerImplementor, AppSdk.Plus.Droid", OobReceiver_ICompletionListenerImplementor.class, __md_methods);
	}
	
	public OobReceiver_ICompletionListenerImplementor ()
	{
		super ();
		// Subclass instances skip activation here.
		if (getClass () == OobReceiver_ICompletionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+ICompletionListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public void onComplete (android.app.Activity activity, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String message, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation)
	{
		n_onComplete (activity, resultType, message, operation);
	}
	
	private native void n_onComplete (android.app.Activity activity, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String message, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation);
	

	@Override
	public void onComplete (com.dorrotro.android.client.utils.ActivityProxy activityProxy, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String message, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation)
	{
		// A literal null here would be ambiguous between the overloads, but the declared type of
		// activityProxy selects this native method even when its value is null.
		n_onComplete (activityProxy, resultType, message, operation);
	}
	
	private native void n_onComplete (com.dorrotro.android.client.utils.ActivityProxy activityProxy, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String message, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation);
	
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first call, so listeners that never receive a reference allocate no list.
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
