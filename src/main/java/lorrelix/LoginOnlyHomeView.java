/*
 * Fragment whose view creation is handled in managed code. onCreateView forwards the inflater,
 * parent container and saved-state bundle to the native method registered in the static block, and
 * returns the View it yields. The two constructors mirror the base fragment's and activate the
 * managed peer with matching argument types. The reference list holds objects the runtime attaches
 * until it clears them.
 */
package lorrelix;

public class LoginOnlyHomeView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.LoginOnly.LoginOnlyHomeView, SBG.NBOL.Droid", LoginOnlyHomeView.class, __md_methods);
	}


	public LoginOnlyHomeView ()
	{
		super ();
		if (getClass () == LoginOnlyHomeView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.LoginOnly.LoginOnlyHomeView, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * The int goes both to the base constructor and to the managed peer, where its type is given
	 * as System.Int32.
	 */
	public LoginOnlyHomeView (int p0)
	{
		super (p0);
		if (getClass () == LoginOnlyHomeView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.LoginOnly.LoginOnlyHomeView, SBG.NBOL.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0 });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2)
	{
		return n_onCreateView (p0, p1, p2);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2);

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
