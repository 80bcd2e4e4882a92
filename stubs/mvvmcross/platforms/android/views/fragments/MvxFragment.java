// Stand-in for MvvmCross's mvvmcross.platforms.android.views.fragments.MvxFragment (a .NET library, not served): the androidx fragment that MvvmCross views extend.
package mvvmcross.platforms.android.views.fragments;

/** A fragment whose view model is bound from .NET; here only its androidx half. */
public class MvxFragment
	extends androidx.fragment.app.Fragment
{
	public MvxFragment ()
	{
		super ();
	}

	public MvxFragment (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
