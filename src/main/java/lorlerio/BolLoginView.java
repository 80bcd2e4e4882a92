/*
 * Java peer of a managed fragment that builds its view, reacts to resume and tears down its view,
 * each by forwarding to a native method. The static block registers those methods with the Mono
 * runtime once, when the class loads, so it runs before any instance can call them.
 */
package lorlerio;

public class BolLoginView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds the Java callbacks below to their managed handlers.
	static {
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Login.Droid.Features.Authentication.BolLoginView, Sbg.Bol.Login.Droid", BolLoginView.class, __md_methods);
	}


	public BolLoginView ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == BolLoginView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.BolLoginView, Sbg.Bol.Login.Droid", "", this, new java.lang.Object[] {  });
	}


	public BolLoginView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The int signature string matches the argument array, so the managed int constructor
		// receives contentLayoutId.
		if (getClass () == BolLoginView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.BolLoginView, Sbg.Bol.Login.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		// Returns whatever view the managed handler produces, and passes the inflater, parent
		// group and saved state on unchanged.
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onDestroyView ()
	{
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, and duplicates and nulls are added as given.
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
