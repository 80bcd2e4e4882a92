/*
 * Completion callback for the Oob receiver that forwards both onComplete overloads to managed
 * code: one takes an Activity and one an ActivityProxy. Registration in the static block binds the
 * natives before any instance exists, and the constructor creates the managed peer; beyond passing
 * arguments nothing happens on the Java side.
 */
package dalberix;

public class OobCompletionListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.OobReceiver.ICompletionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both entries share the name n_onComplete and differ only by JNI signature and handler;
		// the trailing field names the managed interface type and assembly that supply each
		// handler.
		__md_methods = 
			"n_onComplete:(Landroid/app/Activity;Lcom/dorrotro/android/client/appsdk/ResultType;Ljava/lang/String;Lcom/dorrotro/android/client/appsdk/AppSDK2$Operation;)V:GetonCompleteDeprecated_Landroid_app_Activity_Lcom_dorrotro_android_client_appsdk_ResultType_Ljava_lang_String_Lcom_dorrotro_android_client_appsdk_AppSDK2_Operation_Handler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/ICompletionListener, AppSdk.Plus.Droid\n" +
			"n_onComplete:(Lcom/dorrotro/android/client/utils/ActivityProxy;Lcom/dorrotro/android/client/appsdk/ResultType;Ljava/lang/String;Lcom/dorrotro/android/client/appsdk/AppSDK2$Operation;)V:GetOnComplete_Lcom_dorrotro_android_client_utils_ActivityProxy_Lcom_dorrotro_android_client_appsdk_ResultType_Ljava_lang_String_Lcom_dorrotro_android_client_appsdk_AppSDK2_Operation_Handler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/ICompletionListener, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.OobCompletionListener, Sbg.Bol.DorroTro.Droid", OobCompletionListener.class, __md_methods);
	}


	public OobCompletionListener ()
	{
		super ();
		// The check keeps a subclass from activating this managed type; its own constructor does
		// that.
		if (getClass () == OobCompletionListener.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.OobCompletionListener, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Arguments pass to the managed handler unchanged; Java overload resolution picks this method
	 * when the first argument is typed as Activity.
	 */
	public void onComplete (android.app.Activity activity, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String text, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation)
	{
		n_onComplete (activity, resultType, text, operation);
	}

	private native void n_onComplete (android.app.Activity activity, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String text, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation);


	/**
	 * Counterpart for callers holding an ActivityProxy; it binds to the second table entry.
	 */
	public void onComplete (com.dorrotro.android.client.utils.ActivityProxy proxy, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String text, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation)
	{
		n_onComplete (proxy, resultType, text, operation);
	}

	private native void n_onComplete (com.dorrotro.android.client.utils.ActivityProxy proxy, com.dorrotro.android.client.appsdk.ResultType resultType, java.lang.String text, com.dorrotro.android.client.appsdk.AppSDK2.Operation operation);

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
