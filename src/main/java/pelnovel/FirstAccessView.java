/*
 * Fragment that hands its view creation and options menu handling to managed code. The static
 * block registers three native methods, and onCreateView, onCreateOptionsMenu and
 * onOptionsItemSelected pass their arguments through unchanged. The managed side builds the view,
 * fills the menu with the given inflater, and decides whether a selected item was consumed. The
 * constructors activate the managed peer only for exact instances, and the reference list keeps
 * runtime-supplied objects reachable until cleared.
 */
package pelnovel;

public class FirstAccessView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method below, and a method left without an entry would
		// stay unbound, so calling it would throw UnsatisfiedLinkError.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onCreateOptionsMenu:(Landroid/view/Menu;Landroid/view/MenuInflater;)V:GetOnCreateOptionsMenu_Landroid_view_Menu_Landroid_view_MenuInflater_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Login.Droid.Features.FirstAccess.FirstAccessView, Sbg.Bol.Login.Droid", FirstAccessView.class, __md_methods);
	}


	public FirstAccessView ()
	{
		super ();
		if (getClass () == FirstAccessView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.FirstAccess.FirstAccessView, Sbg.Bol.Login.Droid", "", this, new java.lang.Object[] {  });
	}

	public FirstAccessView (int p0)
	{
		super (p0);
		if (getClass () == FirstAccessView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.FirstAccess.FirstAccessView, Sbg.Bol.Login.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0 });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2)
	{
		return n_onCreateView (p0, p1, p2);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2);


	@Override
	public void onCreateOptionsMenu (android.view.Menu p0, android.view.MenuInflater p1)
	{
		n_onCreateOptionsMenu (p0, p1);
	}

	private native void n_onCreateOptionsMenu (android.view.Menu p0, android.view.MenuInflater p1);


	@Override
	public boolean onOptionsItemSelected (android.view.MenuItem p0)
	{
		// The boolean follows the Android convention, where true means the managed handler
		// consumed the selection.
		return n_onOptionsItemSelected (p0);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem p0);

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
