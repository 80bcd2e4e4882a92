// Stand-in for the app's .NET base fragment BaseFragment<TViewModel> (Java name crc64fce4fe4fe7d74dd7.BaseFragment_1; its .NET assembly is not part of this project).
package crc64fce4fe4fe7d74dd7;

/** The app's base MvvmCross fragment; its behaviour lives in the app's .NET assembly. */
public class BaseFragment_1
	extends crc64db62d61d9af52c56.MvxFragment_1
{
	public BaseFragment_1 ()
	{
		super ();
	}

	public BaseFragment_1 (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
