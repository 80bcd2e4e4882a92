/*
 * Factory whose createTransactionUIInstance asks the managed peer for the ITransactionUI to use;
 * the static block registers that one native and the constructor activates the peer for this exact
 * class.
 */
package dalberix;

public class DorroTroTransactionUIFactory
	extends com.dorrotro.android.client.utils.TransactionUIFactory
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_createTransactionUIInstance:()Lcom/dorrotro/android/client/utils/ITransactionUI;:GetCreateTransactionUIInstanceHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.Features.DorroTroTransactionUIFactory, Sbg.Bol.DorroTro.Droid", DorroTroTransactionUIFactory.class, __md_methods);
	}


	public DorroTroTransactionUIFactory ()
	{
		super ();
		// An empty parameter-type string selects the managed parameterless constructor.
		if (getClass () == DorroTroTransactionUIFactory.class) {
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.Features.DorroTroTransactionUIFactory, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public com.dorrotro.android.client.utils.ITransactionUI createTransactionUIInstance ()
	{
		return n_createTransactionUIInstance ();
	}

	private native com.dorrotro.android.client.utils.ITransactionUI n_createTransactionUIInstance ();

	private java.util.ArrayList refList;
	/**
	 * Objects held in refList stay reachable from this peer until monodroidClearReferences empties
	 * it; the list is made on first use and duplicates are kept.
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
