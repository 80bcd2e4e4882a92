/*
 * Fragment that also serves as an ITransactionUI: openUI passes the activity proxy, two strings
 * and a map to a managed peer and returns the Outcome that peer produces. The static block
 * registers that single native, finding its handler through the invoker type named in the table,
 * and the constructors create the peer.
 */
package dalberix;

public class SBGTransactionUI
	extends mvvmcross.platforms.android.views.fragments.MvxFragment
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.utils.ITransactionUI
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The fourth colon-separated field names the managed invoker type and assembly where the
		// handler is looked up.
		__md_methods = 
			"n_openUI:(Lcom/dorrotro/android/client/utils/ActivityProxy;Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;)Lcom/dorrotro/android/client/utils/Outcome;:GetOpenUI_Lcom_dorrotro_android_client_utils_ActivityProxy_Ljava_lang_String_Ljava_lang_String_Ljava_util_Map_Handler:Com.Dorrotro.Android.Client.Utils.ITransactionUIInvoker, Common.Droid\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.SBGTransactionUI, Sbg.Bol.DorroTro.Droid", SBGTransactionUI.class, __md_methods);
	}


	public SBGTransactionUI ()
	{
		super ();
		if (getClass () == SBGTransactionUI.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.SBGTransactionUI, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public SBGTransactionUI (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == SBGTransactionUI.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.SBGTransactionUI, Sbg.Bol.DorroTro.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	/**
	 * The caller waits until the managed handler returns; the Outcome it yields, null included,
	 * passes through as is.
	 */
	public com.dorrotro.android.client.utils.Outcome openUI (com.dorrotro.android.client.utils.ActivityProxy proxy, java.lang.String firstText, java.lang.String secondText, java.util.Map extras)
	{
		return n_openUI (proxy, firstText, secondText, extras);
	}

	private native com.dorrotro.android.client.utils.Outcome n_openUI (com.dorrotro.android.client.utils.ActivityProxy proxy, java.lang.String firstText, java.lang.String secondText, java.util.Map extras);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties but keeps the list, so later adds reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
