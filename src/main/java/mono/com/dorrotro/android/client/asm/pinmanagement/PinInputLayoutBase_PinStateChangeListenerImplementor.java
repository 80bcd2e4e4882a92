/*
 * Forwards pin state changes from the Java listener interface
 * PinInputLayoutBase.PinStateChangeListener into managed Mono code. The static block registers the
 * native method table with the Mono runtime once per class, the constructor activates the matching
 * managed object, and onPinStateChange passes its flag straight to the native method.
 */
package mono.com.dorrotro.android.client.asm.pinmanagement;

public class PinInputLayoutBase_PinStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.asm.pinmanagement.PinInputLayoutBase.PinStateChangeListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPinStateChange:(Z)V:GetOnPinStateChange_ZHandler:Com.Dorrotro.Android.Client.Asm.Pinmanagement.PinInputLayoutBase/IPinStateChangeListenerInvoker, AsmSdk.Pin.Mgt.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Asm.Pinmanagement.PinInputLayoutBase+IPinStateChangeListenerImplementor, AsmSdk.Pin.Mgt.Droid", PinInputLayoutBase_PinStateChangeListenerImplementor.class, __md_methods);
	}
	
	public PinInputLayoutBase_PinStateChangeListenerImplementor ()
	{
		super ();
		// Only exact instances activate the managed type named here; a subclass fails this check
		// and skips this activation.
		if (getClass () == PinInputLayoutBase_PinStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Asm.Pinmanagement.PinInputLayoutBase+IPinStateChangeListenerImplementor, AsmSdk.Pin.Mgt.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public void onPinStateChange (boolean pinState)
	{
		n_onPinStateChange (pinState);
	}
	
	private native void n_onPinStateChange (boolean pinState);
	
	/**
	 * Created lazily on the first added reference; objects in it stay reachable for as long as
	 * this object is.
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
