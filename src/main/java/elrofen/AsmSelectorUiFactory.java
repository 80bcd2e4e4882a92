/*
 * Gives the SDK a selection UI object by returning whatever the managed .NET side builds through a
 * native method, which the static block registers. Nothing is cached on the Java side, so whether
 * each call yields a new or a shared instance is decided by the managed code.
 */
package elrofen;


public class AsmSelectorUiFactory
	extends com.dorrotro.android.client.appsdk.AsmSelectionUIFactory
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_createAsmSelectionUIInstance:()Lcom/dorrotro/android/client/appsdk/AsmSelectionUI;:GetCreateAsmSelectionUIInstanceHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AsmSelectorUiFactory, Sbg.Bol.DorroTro.Droid", AsmSelectorUiFactory.class, __md_methods);
	}

	public AsmSelectorUiFactory ()
	{
		super ();
		// Only a direct instance activates here, so a Java subclass does not create a second
		// managed peer.
		if (getClass () == AsmSelectorUiFactory.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AsmSelectorUiFactory, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public com.dorrotro.android.client.appsdk.AsmSelectionUI createAsmSelectionUIInstance ()
	{
		return n_createAsmSelectionUIInstance ();
	}

	private native com.dorrotro.android.client.appsdk.AsmSelectionUI n_createAsmSelectionUIInstance ();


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
