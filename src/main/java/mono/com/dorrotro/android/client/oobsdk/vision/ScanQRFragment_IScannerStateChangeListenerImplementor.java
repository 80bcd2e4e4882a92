/*
 * Bridges the scanner's on and off notifications to managed code: switchOff and switchOn each
 * forward to their own native method, and both natives are registered together from the two-entry
 * __md_methods table when the class loads. The constructor activates the managed peer, and refList
 * holds references that the managed side adds so they stay reachable from this object.
 */
package mono.com.dorrotro.android.client.oobsdk.vision;

public class ScanQRFragment_IScannerStateChangeListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.vision.ScanQRFragment.IScannerStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_switchOff:()V:GetSwitchOffHandler:Com.Dorrotro.Android.Client.Oobsdk.Vision.ScanQRFragment/IScannerStateChangeListenerInvoker, AppSdk.Vision.Droid\n" +
			"n_switchOn:()V:GetSwitchOnHandler:Com.Dorrotro.Android.Client.Oobsdk.Vision.ScanQRFragment/IScannerStateChangeListenerInvoker, AppSdk.Vision.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.Vision.ScanQRFragment+IScannerStateChangeListenerImplementor, AppSdk.Vision.Droid", ScanQRFragment_IScannerStateChangeListenerImplementor.class, __md_methods);
	}


	public ScanQRFragment_IScannerStateChangeListenerImplementor ()
	{
		super ();
		// Because of the exact-class check, a subclass instance skips this activation call.
		if (getClass () == ScanQRFragment_IScannerStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.Vision.ScanQRFragment+IScannerStateChangeListenerImplementor, AppSdk.Vision.Droid", "", this, new java.lang.Object[] {  });
	}


	public void switchOff ()
	{
		n_switchOff ();
	}

	private native void n_switchOff ();


	public void switchOn ()
	{
		n_switchOn ();
	}

	private native void n_switchOn ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated on the first reference; monodroidClearReferences empties the list but keeps
		// it.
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
