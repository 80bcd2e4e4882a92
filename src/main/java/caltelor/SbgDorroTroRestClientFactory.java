/*
 * Overrides the SDK's RestClientFactory so that createRestClient is answered by managed code,
 * returning whatever IRestClient the managed side builds. The static block binds the native method
 * when the class loads, and the constructor then activates the managed peer.
 */
package caltelor;

public class SbgDorroTroRestClientFactory
	extends com.dorrotro.android.client.appsdk_plus.RestClientFactory
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_createRestClient:(Landroid/content/Context;Ljava/lang/String;)Lcom/dorrotro/android/client/appsdk_plus/IRestClient;:GetCreateRestClient_Landroid_content_Context_Ljava_lang_String_Handler\n" +
			"";
		// This runs at class load, so n_createRestClient is bound before the first
		// createRestClient call can reach it.
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.RestClientFactory.SbgDorroTroRestClientFactory, Sbg.Bol.DorroTro.Droid", SbgDorroTroRestClientFactory.class, __md_methods);
	}


	public SbgDorroTroRestClientFactory ()
	{
		super ();
		if (getClass () == SbgDorroTroRestClientFactory.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.RestClientFactory.SbgDorroTroRestClientFactory, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public com.dorrotro.android.client.appsdk_plus.IRestClient createRestClient (android.content.Context p0, java.lang.String p1)
	{
		return n_createRestClient (p0, p1);
	}

	private native com.dorrotro.android.client.appsdk_plus.IRestClient n_createRestClient (android.content.Context p0, java.lang.String p1);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated on first use; monodroidClearReferences empties it but keeps the
		// list object.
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
