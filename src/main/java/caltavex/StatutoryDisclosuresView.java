/*
 * Java peer of a managed fragment type: the static block registers the managed type and the three
 * Android callbacks it overrides, the constructors have the runtime build the matching managed
 * object, and each callback is passed to a native method bound by that registration.
 */
package caltavex;

public class StatutoryDisclosuresView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry ends in a newline and holds the native method name, its JNI signature and the
		// managed handler name, separated by colons; the final empty string only closes the
		// concatenation.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onPrepareOptionsMenu:(Landroid/view/Menu;)V:GetOnPrepareOptionsMenu_Landroid_view_Menu_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.StatutoryDisclosures.StatutoryDisclosuresView, SBG.NBOL.Droid", StatutoryDisclosuresView.class, __md_methods);
	}


	public StatutoryDisclosuresView ()
	{
		super ();
		// The class check skips activation when a subclass is being built, leaving that subclass
		// to activate its own managed type; the empty signature string picks the parameterless
		// managed constructor.
		if (getClass () == StatutoryDisclosuresView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.StatutoryDisclosures.StatutoryDisclosuresView, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}


	public StatutoryDisclosuresView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == StatutoryDisclosuresView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.StatutoryDisclosures.StatutoryDisclosuresView, SBG.NBOL.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState);


	@Override
	public void onPrepareOptionsMenu (android.view.Menu menu)
	{
		n_onPrepareOptionsMenu (menu);
	}

	private native void n_onPrepareOptionsMenu (android.view.Menu menu);


	@Override
	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);

	/**
	 * Created on the first added reference and emptied rather than dropped on clear, so added
	 * objects stay strongly reachable from this peer until cleared.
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
