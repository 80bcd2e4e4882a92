// Stand-in for MvvmCross's generic MvxFragment<TViewModel> (Java name crc64db62d61d9af52c56.MvxFragment_1; a .NET library, not served).
package crc64db62d61d9af52c56;

/** The typed MvvmCross fragment; the view model type exists only on the .NET side. */
public class MvxFragment_1
	extends mvvmcross.platforms.android.views.fragments.MvxFragment
{
	public MvxFragment_1 ()
	{
		super ();
	}

	public MvxFragment_1 (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
