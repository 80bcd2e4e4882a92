/*
 * Java peer for a managed nested RecyclerView adapter. At class load it registers its one native
 * method with the Mono runtime, so getItemViewType is answered by the managed implementation for
 * each position. refList holds objects the managed side adds so they stay reachable.
 */
package miterex;

public class BeneficiaryAuditTrailTabView_AuditListBindableAdapter
	extends mvvmcross.droidx.recyclerview.MvxRecyclerAdapter
	implements
		mono.android.IGCUserPeer
{
 public static final String __md_methods;
static {
		__md_methods = 
			"n_getItemViewType:(I)I:GetGetItemViewType_IHandler\n" +
			"";
		mono.android.Runtime.register ("SBG.NBOL.Droid.Features.Beneficiary.BeneficiaryAuditTrailTabView+AuditListBindableAdapter, SBG.NBOL.Droid", BeneficiaryAuditTrailTabView_AuditListBindableAdapter.class, __md_methods);
	}


	public BeneficiaryAuditTrailTabView_AuditListBindableAdapter ()
	{
		super ();
		// Only the exact class activates its managed peer here, so a Java subclass does not
		// trigger a second activation.
		if (getClass () == BeneficiaryAuditTrailTabView_AuditListBindableAdapter.class)
			mono.android.TypeManager.Activate ("SBG.NBOL.Droid.Features.Beneficiary.BeneficiaryAuditTrailTabView+AuditListBindableAdapter, SBG.NBOL.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public int getItemViewType (int position)
	{
		return n_getItemViewType (position);
	}

	private native int n_getItemViewType (int position);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated lazily on first add; monodroidClearReferences tolerates the list still being
		// null.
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
