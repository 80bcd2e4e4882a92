/*
 * Java peer of a managed view holder: loading the class registers it with the Mono runtime, the
 * constructor hands the item view to the base class and then activates the managed object, and the
 * runtime stores references in a list created on first use.
 */
package evbeno;

public class TransactionItemViewHolder
	extends crc641036af89494ad46d.BaseViewHolder_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Views.Adapters.TransactionHelpers.ViewHolders.TransactionItemViewHolder, SBG.NBOL.Droid", TransactionItemViewHolder.class, __md_methods);
	}


	public TransactionItemViewHolder (android.view.View view)
	{
		super (view);
		// Subclasses skip this and activate from their own constructor.
		if (getClass () == TransactionItemViewHolder.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Views.Adapters.TransactionHelpers.ViewHolders.TransactionItemViewHolder, SBG.NBOL.Droid", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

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
