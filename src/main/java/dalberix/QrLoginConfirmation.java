/*
 * AppCompat activity whose onCreate and onDestroy are carried out by a managed peer through native
 * methods; the static block registers both before any instance exists, and each constructor
 * activates the peer only for this exact class.
 */
package dalberix;

public class QrLoginConfirmation
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		// The first argument names the managed type and assembly that implement the natives listed
		// in __md_methods.
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.QrLoginConfirmation, Sbg.Bol.DorroTro.Droid", QrLoginConfirmation.class, __md_methods);
	}


	public QrLoginConfirmation ()
	{
		super ();
		if (getClass () == QrLoginConfirmation.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.QrLoginConfirmation, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	public QrLoginConfirmation (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == QrLoginConfirmation.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.QrLoginConfirmation, Sbg.Bol.DorroTro.Droid", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	/**
	 * Nothing runs here besides the native call, so any call to the superclass's onDestroy has to
	 * come from the managed handler.
	 */
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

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
