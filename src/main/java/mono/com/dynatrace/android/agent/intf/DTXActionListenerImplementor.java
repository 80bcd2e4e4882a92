/*
 * Lets managed code listen for Dynatrace agent actions being left. onLeaveAction passes the
 * DTXActionImpl to the native n_onLeaveAction, which mono.android.Runtime links to the managed
 * listener's handler at class load. Constructing exactly this class activates the matching managed
 * object.
 */
package mono.com.dynatrace.android.agent.intf;

public class DTXActionListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.agent.intf.DTXActionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLeaveAction:(Lcom/dynatrace/android/agent/DTXActionImpl;)V:GetOnLeaveAction_Lcom_dynatrace_android_agent_DTXActionImpl_Handler:Dynatrace.Xamarin.Binding.Android.Intf.IDTXActionListenerInvoker, Dynatrace.Xamarin.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Dynatrace.Xamarin.Binding.Android.Intf.IDTXActionListenerImplementor, Dynatrace.Xamarin.Binding.Android", DTXActionListenerImplementor.class, __md_methods);
	}


	public DTXActionListenerImplementor ()
	{
		super ();
		// Subclass instances skip this, so only a direct DTXActionListenerImplementor triggers
		// TypeManager.Activate here.
		if (getClass () == DTXActionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Dynatrace.Xamarin.Binding.Android.Intf.IDTXActionListenerImplementor, Dynatrace.Xamarin.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onLeaveAction (com.dynatrace.android.agent.DTXActionImpl action)
	{
		n_onLeaveAction (action);
	}

	private native void n_onLeaveAction (com.dynatrace.android.agent.DTXActionImpl action);

	private java.util.ArrayList refList;
	/**
	 * Each call appends, so adding the same object twice stores it twice. Stored objects stay
	 * reachable until monodroidClearReferences runs or this peer itself becomes unreachable.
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
