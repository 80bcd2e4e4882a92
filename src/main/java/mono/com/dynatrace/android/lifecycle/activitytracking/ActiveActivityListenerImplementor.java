/*
 * Passes a Java active-activity listener's single callback, onActiveActivityChanged, to .NET: the
 * static block registers its one native method, the constructor attaches the instance to a managed
 * peer, and the String argument goes through unchanged.
 */
package mono.com.dynatrace.android.lifecycle.activitytracking;


public class ActiveActivityListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.lifecycle.activitytracking.ActiveActivityListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onActiveActivityChanged:(Ljava/lang/String;)V:GetOnActiveActivityChanged_Ljava_lang_String_Handler:Com.Dynatrace.Android.Lifecycle.Activitytracking.IActiveActivityListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		// Because this runs during class initialization, the native method is bound before any
		// instance can call it.
		mono.android.Runtime.register ("Com.Dynatrace.Android.Lifecycle.Activitytracking.IActiveActivityListenerImplementor, Dynatrace.MAUI.Binding.Android", ActiveActivityListenerImplementor.class, __md_methods);
	}


	public ActiveActivityListenerImplementor ()
	{
		super ();
		if (getClass () == ActiveActivityListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Lifecycle.Activitytracking.IActiveActivityListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onActiveActivityChanged (java.lang.String p0)
	{
		n_onActiveActivityChanged (p0);
	}

	private native void n_onActiveActivityChanged (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * The list is allocated lazily, so instances the managed side never adds references to carry
	 * no list.
	 */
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
