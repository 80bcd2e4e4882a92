/*
 * Forwards touch events from a Java listener interface to a managed handler on the Mono runtime.
 * Loading the class registers the single native binding, and construction activates the managed
 * peer for this exact class. onTouchEvent then hands each MotionEvent unchanged to native code.
 */
package mono.com.dynatrace.android.window;

public class OnTouchEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.window.OnTouchEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)V:GetOnTouchEvent_Landroid_view_MotionEvent_Handler:Com.Dynatrace.Android.Window.IOnTouchEventListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dynatrace.Android.Window.IOnTouchEventListenerImplementor, Dynatrace.MAUI.Binding.Android", OnTouchEventListenerImplementor.class, __md_methods);
	}


	public OnTouchEventListenerImplementor ()
	{
		super ();
		// A subclass instance skips activation here, so no peer is created for it under this
		// type's name.
		if (getClass () == OnTouchEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Window.IOnTouchEventListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onTouchEvent (android.view.MotionEvent p0)
	{
		n_onTouchEvent (p0);
	}

	private native void n_onTouchEvent (android.view.MotionEvent p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it, so later adds reuse it; a peer that never added anything has
	 * nothing to clear.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
