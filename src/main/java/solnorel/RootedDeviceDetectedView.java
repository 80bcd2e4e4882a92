/*
 * Java peer of a managed activity: the static block registers the managed type with its onCreate
 * and onBackPressed overrides, constructors activate the managed counterpart, and both lifecycle
 * callbacks are passed to native methods whose behaviour lives on the managed side.
 */
package solnorel;

public class RootedDeviceDetectedView
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.Security.RootDetection.RootedDeviceDetectedView, SBG.NBOL.Droid", RootedDeviceDetectedView.class, __md_methods);
	}


	public RootedDeviceDetectedView ()
	{
		super ();
		if (getClass () == RootedDeviceDetectedView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Security.RootDetection.RootedDeviceDetectedView, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}


	public RootedDeviceDetectedView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The signature string maps contentLayoutId to a managed constructor taking a single
		// 32-bit integer, matching the one-element argument array.
		if (getClass () == RootedDeviceDetectedView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Security.RootDetection.RootedDeviceDetectedView, SBG.NBOL.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();

	/**
	 * Grows with each added reference and is emptied, not released, by monodroidClearReferences.
	 */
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
