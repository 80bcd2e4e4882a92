/*
 * Relays application foreground and background notifications from Java to .NET: the static block
 * registers two no-argument native methods with the managed invoker type, the constructor binds
 * the instance to its managed peer, and onBackground and onForeground each call their native
 * counterpart.
 */
package mono.com.dynatrace.android.lifecycle.appstate;


public class ApplicationStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.lifecycle.appstate.ApplicationStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBackground:()V:GetOnBackgroundHandler:Com.Dynatrace.Android.Lifecycle.Appstate.IApplicationStateListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"n_onForeground:()V:GetOnForegroundHandler:Com.Dynatrace.Android.Lifecycle.Appstate.IApplicationStateListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dynatrace.Android.Lifecycle.Appstate.IApplicationStateListenerImplementor, Dynatrace.MAUI.Binding.Android", ApplicationStateListenerImplementor.class, __md_methods);
	}


	public ApplicationStateListenerImplementor ()
	{
		super ();
		// The empty signature and empty argument array match this parameterless Java constructor.
		if (getClass () == ApplicationStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Lifecycle.Appstate.IApplicationStateListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBackground ()
	{
		n_onBackground ();
	}

	private native void n_onBackground ();


	public void onForeground ()
	{
		n_onForeground ();
	}

	private native void n_onForeground ();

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
