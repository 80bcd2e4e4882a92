// Stand-in for MvvmCross's mvvmcross.platforms.android.views.MvxActivity (a .NET library, not served): the AppCompat activity that MvvmCross views extend.
package mvvmcross.platforms.android.views;

/** An activity whose view model is bound from .NET; here only its AppCompat half. */
public class MvxActivity
	extends androidx.appcompat.app.AppCompatActivity
{
	public MvxActivity ()
	{
		super ();
	}

	public MvxActivity (int contentLayoutId)
	{
		super (contentLayoutId);
	}
}
