/*
 * Forwards this Android activity's onCreate and onResume callbacks to a managed .NET peer type
 * through the mono.android runtime. The static block registers the class and its native method
 * table before any instance is built. Each constructor then activates the managed peer, and each
 * override just calls its bound native method.
 */
package brirovia;


public class InitialView
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Login.Droid.InitialView, Sbg.Bol.Login.Droid", InitialView.class, __md_methods);
	}

	public InitialView ()
	{
		super ();
		// The exact-class check lets a Java subclass run its own activation with its own managed
		// type name, so the peer is not activated twice.
		if (getClass () == InitialView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.InitialView, Sbg.Bol.Login.Droid", "", this, new java.lang.Object[] {  });
	}

	public InitialView (int layoutId)
	{
		super (layoutId);
		if (getClass () == InitialView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.InitialView, Sbg.Bol.Login.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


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
