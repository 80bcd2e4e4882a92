// Stand-in for MvvmCross's generic MvxActivity<TViewModel> (Java name crc6466d8e86b1ec8bfa8.MvxActivity_1; a .NET library, not served).
package crc6466d8e86b1ec8bfa8;

/** The typed MvvmCross activity; the view model type exists only on the .NET side. */
public class MvxActivity_1
	extends mvvmcross.platforms.android.views.MvxActivity
{
	public MvxActivity_1 ()
	{
		super ();
	}

	public MvxActivity_1 (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
