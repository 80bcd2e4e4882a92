/*
 * Bridges the SDK's selection UI hook to a managed .NET implementation: openUI hands the context,
 * list, operation type and flag to a native method and returns its int result unchanged. The
 * static block must register the method table with the mono.android runtime before openUI can
 * reach its handler.
 */
package elrofen;


public class AsmSelectionUiPlugin
	extends com.dorrotro.android.client.appsdk.AsmSelectionUI
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_openUI:(Landroid/content/Context;Ljava/util/List;Lcom/dorrotro/android/client/appsdk/AsmSelectionUI$OperationType;Z)I:GetOpenUI_Landroid_content_Context_Ljava_util_List_Lcom_dorrotro_android_client_appsdk_AsmSelectionUI_OperationType_ZHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AsmSelectionUiPlugin, Sbg.Bol.DorroTro.Droid", AsmSelectionUiPlugin.class, __md_methods);
	}

	public AsmSelectionUiPlugin ()
	{
		super ();
		if (getClass () == AsmSelectionUiPlugin.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AsmSelectionUiPlugin, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public int openUI (android.content.Context context, java.util.List list, com.dorrotro.android.client.appsdk.AsmSelectionUI.OperationType operationType, boolean flag)
	{
		return n_openUI (context, list, operationType, flag);
	}

	private native int n_openUI (android.content.Context context, java.util.List list, com.dorrotro.android.client.appsdk.AsmSelectionUI.OperationType operationType, boolean flag);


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
