/*
 * Runs an activity whose onCreate, onUserInteraction and onBackPressed callbacks all go to a
 * managed .NET peer through native methods registered in the static block. Because onBackPressed
 * does not call super, default back navigation happens only if the managed handler performs it.
 * Likewise, onCreate reaches the base activity only through the managed side.
 */
package elrofen;


public class AuthenticatorsHostView
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onUserInteraction:()V:GetOnUserInteractionHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AuthenticatorsHostView, Sbg.Bol.DorroTro.Droid", AuthenticatorsHostView.class, __md_methods);
	}

	public AuthenticatorsHostView ()
	{
		super ();
		if (getClass () == AuthenticatorsHostView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AuthenticatorsHostView, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}

	public AuthenticatorsHostView (int layoutId)
	{
		super (layoutId);
		// The second argument names the managed constructor's parameter type, matching the single
		// layoutId element in the argument array.
		if (getClass () == AuthenticatorsHostView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.AuthenticatorsList.AuthenticatorsHostView, Sbg.Bol.DorroTro.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onUserInteraction ()
	{
		n_onUserInteraction ();
	}

	private native void n_onUserInteraction ();


	@Override
	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add. Clearing empties it but keeps it, and
		// adding the same object twice stores it twice.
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
