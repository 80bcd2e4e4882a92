// Stand-in for the app's .NET base activity BaseView<TViewModel> (Java name crc64fce4fe4fe7d74dd7.BaseView; its .NET assembly is not part of this project).
package crc64fce4fe4fe7d74dd7;

/** The app's base MvvmCross activity; its behaviour lives in the app's .NET assembly. */
public class BaseView
	extends crc6466d8e86b1ec8bfa8.MvxActivity_1
{
	public BaseView ()
	{
		super ();
	}

	public BaseView (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
