/*
 * Activity whose create, back-press and user-interaction callbacks are carried out by a managed
 * peer through native methods. The static block registers the method table when the class loads,
 * each constructor activates the peer, and each public override only forwards to its native
 * counterpart.
 */
package dalberix;

public class DorroTroHostView
	extends mvvmcross.platforms.android.views.MvxActivity
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is name, JNI signature and handler name separated by colons and ended by a
		// newline; the runtime binds the matching native method from it.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"n_onUserInteraction:()V:GetOnUserInteractionHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.DorroTroHostView, Sbg.Bol.DorroTro.Droid", DorroTroHostView.class, __md_methods);
	}


	public DorroTroHostView ()
	{
		super ();
		// Skipped for subclasses, whose own constructors activate their own managed type instead.
		if (getClass () == DorroTroHostView.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.DorroTroHostView, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public DorroTroHostView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == DorroTroHostView.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.DorroTroHostView, Sbg.Bol.DorroTro.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


	public void onUserInteraction ()
	{
		n_onUserInteraction ();
	}

	private native void n_onUserInteraction ();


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
