/*
 * Java peer for a fragment whose view creation and options-menu handling run in managed .NET code
 * through the Mono runtime. The static block registers both native methods, the constructors
 * activate the managed counterpart, and the two overrides forward straight to native calls. The
 * reference list keeps Java objects reachable for the managed side.
 */
package brarario;

public class StatementDetailView
	extends crc64fce4fe4fe7d74dd7.BaseFragment_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry reads name, JNI signature, then the managed handler lookup
		// name.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.Accounts.StatementDetailView, SBG.NBOL.Droid", StatementDetailView.class, __md_methods);
	}


	public StatementDetailView ()
	{
		super ();
		// Subclasses skip this activation, so only an exact StatementDetailView instance activates
		// this managed type here.
		if (getClass () == StatementDetailView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Accounts.StatementDetailView, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}


	public StatementDetailView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The signature string selects the managed constructor taking System.Int32.
		if (getClass () == StatementDetailView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Accounts.StatementDetailView, SBG.NBOL.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	@Override
	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add; clearing empties it but keeps it.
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
