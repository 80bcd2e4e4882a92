/*
 * Java peer for a managed OnCustomClickListener implementation. OnCustomClick passes the view,
 * position and parent straight to the native n_OnCustomClick, which mono.android.Runtime binds to
 * the managed handler named in __md_methods. refList keeps objects that the managed side attaches
 * reachable for as long as this peer is.
 */
package mono.com.dorrotro.android.client.appsdk_plus;

public class OnCustomClickListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.appsdk_plus.OnCustomClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_OnCustomClick:(Landroid/view/View;ILandroid/view/ViewGroup;)V:GetOnCustomClick_Landroid_view_View_ILandroid_view_ViewGroup_Handler:Com.Dorrotro.Android.Client.Appsdk_plus.IOnCustomClickListenerInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Appsdk_plus.IOnCustomClickListenerImplementor, AppSdk.Plus.Droid", OnCustomClickListenerImplementor.class, __md_methods);
	}


	public OnCustomClickListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class calls TypeManager.Activate to create its managed
		// counterpart, and subclass instances skip the call.
		if (getClass () == OnCustomClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Appsdk_plus.IOnCustomClickListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}


	public void OnCustomClick (android.view.View view, int position, android.view.ViewGroup parent)
	{
		n_OnCustomClick (view, position, parent);
	}

	private native void n_OnCustomClick (android.view.View view, int position, android.view.ViewGroup parent);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so clearing before that does nothing.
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
