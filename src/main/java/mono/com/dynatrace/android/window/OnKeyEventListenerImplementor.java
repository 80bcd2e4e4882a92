/*
 * Forwards key events from a Java listener interface to a managed handler on the Mono runtime. The
 * static block binds the native method when the class loads, and the constructor activates the
 * managed peer. onKeyEvent then passes each KeyEvent unchanged to native code.
 */
package mono.com.dynatrace.android.window;

public class OnKeyEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.window.OnKeyEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onKeyEvent:(Landroid/view/KeyEvent;)V:GetOnKeyEvent_Landroid_view_KeyEvent_Handler:Com.Dynatrace.Android.Window.IOnKeyEventListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		// Registration must come before any call to n_onKeyEvent, which has no Java body.
		mono.android.Runtime.register ("Com.Dynatrace.Android.Window.IOnKeyEventListenerImplementor, Dynatrace.MAUI.Binding.Android", OnKeyEventListenerImplementor.class, __md_methods);
	}


	public OnKeyEventListenerImplementor ()
	{
		super ();
		if (getClass () == OnKeyEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Window.IOnKeyEventListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onKeyEvent (android.view.KeyEvent p0)
	{
		n_onKeyEvent (p0);
	}

	private native void n_onKeyEvent (android.view.KeyEvent p0);

	/**
	 * Holds objects the runtime attaches to this peer; it stays null until the first add.
	 */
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
