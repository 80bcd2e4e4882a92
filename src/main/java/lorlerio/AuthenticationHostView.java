/*
 * Java peer of a managed activity. The static block registers its callbacks with the Mono runtime,
 * and the constructors activate the managed object. Each override passes its arguments to a native
 * method that runs in managed code. Menu selection runs between the monitoring callback's enter
 * and exit hooks.
 */
package lorlerio;

public class AuthenticationHostView
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds the Java callbacks below to their managed handlers.
	static {
		// Each entry gives the native name, the JNI signature and the handler getter, separated by
		// colons and ended by a newline.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_onUserInteraction:()V:GetOnUserInteractionHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Login.Droid.Features.Authentication.AuthenticationHostView, Sbg.Bol.Login.Droid", AuthenticationHostView.class, __md_methods);
	}


	public AuthenticationHostView ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == AuthenticationHostView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.AuthenticationHostView, Sbg.Bol.Login.Droid", "", this, new java.lang.Object[] {  });
	}


	public AuthenticationHostView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The type string selects the managed constructor that takes one int, and the array passes
		// contentLayoutId to it.
		if (getClass () == AuthenticationHostView.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Login.Droid.Features.Authentication.AuthenticationHostView, Sbg.Bol.Login.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		// The exit hook is in the finally block, so it runs even when the managed handler throws.
		com.dynatrace.android.callback.Callback.onOptionsItemSelected_enter (item);
try {
		return n_onOptionsItemSelected (item);
	} finally {
		com.dynatrace.android.callback.Callback.onOptionsItemSelected_exit ();
	}
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);


	public void onUserInteraction ()
	{
		n_onUserInteraction ();
	}

	private native void n_onUserInteraction ();

	/**
	 * Created on the first add; anything held here stays reachable from Java until it is cleared.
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
