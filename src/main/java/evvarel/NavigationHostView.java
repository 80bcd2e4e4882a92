/*
 * Java peer for a managed .NET type that receives lifecycle callbacks. At class load it registers
 * its native method table with the Mono runtime. After that, onCreate, onOptionsItemSelected,
 * onPause and onAttachFragment each forward straight to a native method implemented on the managed
 * side. The constructors activate the managed counterpart, and refList keeps Java objects
 * reachable while the managed side holds them.
 */
package evvarel;

public class NavigationHostView
	extends crc64fce4fe4fe7d74dd7.BaseView
	implements
		mono.android.IGCUserPeer
{
 public static final String __md_methods;
static {
		// Each newline-terminated entry reads "native name:JNI signature:handler getter", which is
		// how the runtime binds every n_ method declared below.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onAttachFragment:(Landroid/app/Fragment;)V:GetOnAttachFragment_Landroid_app_Fragment_Handler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.Navigation.NavigationHostView, SBG.NBOL.Droid", NavigationHostView.class, __md_methods);
	}


	public NavigationHostView ()
	{
		super ();
		// Activation runs only for this exact class; a Java subclass activates its own managed
		// type, so this check prevents a second activation of one instance.
		if (getClass () == NavigationHostView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Navigation.NavigationHostView, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}


	public NavigationHostView (int contentLayoutId)
	{
		super (contentLayoutId);
		// The second argument names the managed Int32 parameter type so the runtime picks the
		// constructor overload that receives contentLayoutId.
		if (getClass () == NavigationHostView.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Navigation.NavigationHostView, SBG.NBOL.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		// The enter hook runs before the managed handler, and the finally makes the exit hook run
		// even if the native call throws, keeping the pair balanced.
		com.dynatrace.android.callback.Callback.onOptionsItemSelected_enter (item);
		try {
			boolean __ret = n_onOptionsItemSelected (item);
			return __ret;
		} finally {
			com.dynatrace.android.callback.Callback.onOptionsItemSelected_exit ();
		}
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onAttachFragment (android.app.Fragment fragment)
	{
		n_onAttachFragment (fragment);
	}

	private native void n_onAttachFragment (android.app.Fragment fragment);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first add; clearing keeps it allocated, and clearing before any
		// add does nothing.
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
