/*
 * Relays scanner on and off events from the Java IScannerStateChangeListener interface to managed
 * Mono code. The two native callbacks are registered once in the class initializer, and the
 * constructor activates the managed peer. switchOn and switchOff each call their native
 * counterpart with no arguments and keep no state of their own.
 */
package mono.com.dorrotro.android.client.oobsdk;

public class IScannerStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.IScannerStateChangeListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_switchOff:()V:GetSwitchOffHandler:Com.Dorrotro.Android.Client.Oobsdk.IScannerStateChangeListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_switchOn:()V:GetSwitchOnHandler:Com.Dorrotro.Android.Client.Oobsdk.IScannerStateChangeListenerInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.IScannerStateChangeListenerImplementor, AppSdk.Plus.Droid", IScannerStateChangeListenerImplementor.class, __md_methods);
	}
	
	public IScannerStateChangeListenerImplementor ()
	{
		super ();
		// The class comparison keeps subclasses from triggering this activation.
		if (getClass () == IScannerStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.IScannerStateChangeListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public void switchOff ()
	{
		n_switchOff ();
	}
	
	private native void n_switchOff ();
	

	@Override
	public void switchOn ()
	{
		n_switchOn ();
	}
	
	private native void n_switchOn ();
	
	/**
	 * Stays null until monodroidAddReference first runs; monodroidClearReferences tolerates that
	 * null.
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
