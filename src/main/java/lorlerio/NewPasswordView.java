/*
 * Java peer of a managed fragment that creates its view, builds an options menu and handles menu
 * item selection. Each of these forwards to a native method that the Mono runtime binds through
 * the static registration. Unlike the activity's handler, item selection here runs without
 * monitoring hooks. The constructors create the managed object only when the instance is this
 * exact class.
 */
package lorlerio;

public class NewPasswordView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds the Java callbacks below to their managed handlers.
	static {
		// Each entry names one native method below, with its JNI signature and the managed handler
		// getter that supplies its body.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onCreateOptionsMenu:(Landroid/view/Menu;Landroid/view/MenuInflater;)V:GetOnCreateOptionsMenu_Landroid_view_Menu_Landroid_view_MenuInflater_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Login.Droid.Features.Authentication.NewPasswordView, Sbg.Bol.Login.Droid", NewPasswordView.class, __md_methods);
	}


	public NewPasswordView ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == NewPasswordView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.NewPasswordView, Sbg.Bol.Login.Droid", "", this, new java.lang.Object[] {  });
	}


	public NewPasswordView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The int overload passes contentLayoutId to the managed constructor named by the type
		// string.
		if (getClass () == NewPasswordView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.NewPasswordView, Sbg.Bol.Login.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	public void onCreateOptionsMenu (android.view.Menu menu, android.view.MenuInflater inflater)
	{
		// Forwards the menu and inflater unchanged, so nothing else runs on the Java side.
		n_onCreateOptionsMenu (menu, inflater);
	}

	private native void n_onCreateOptionsMenu (android.view.Menu menu, android.view.MenuInflater inflater);


	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list allocated for later adds, and does nothing if no reference was
		// ever added.
		if (refList != null)
			refList.clear ();
	}
}
