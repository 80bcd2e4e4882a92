/*
 * Fragment whose view creation and options-menu handling are done by a managed peer: onCreateView
 * returns whatever View the native call builds, and onOptionsItemSelected returns its boolean
 * unchanged. The static block binds both natives and the constructors activate the peer.
 */
package dalberix;

public class QrConfirmationView
	extends crc64db62d61d9af52c56.MvxFragment_1
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.QrConfirmationView, Sbg.Bol.DorroTro.Droid", QrConfirmationView.class, __md_methods);
	}


	public QrConfirmationView ()
	{
		super ();
		if (getClass () == QrConfirmationView.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.QrConfirmationView, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public QrConfirmationView (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == QrConfirmationView.class) {
			// The parameter-type string tells the runtime to pick the managed constructor taking
			// one Int32, and contentLayoutId is passed as its argument.
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.QrConfirmationView, Sbg.Bol.DorroTro.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	/**
	 * The returned flag follows the Android contract: true means the item was handled and stops
	 * further dispatch.
	 */
	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);

	private java.util.ArrayList refList;
	/**
	 * refList keeps added objects reachable for this peer's lifetime; it is created lazily, so
	 * clearing before any add does nothing.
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
