/*
 * Java peer of a managed LinearLayout that takes over key dispatch. Its four constructors match
 * LinearLayout's, and each calls super before activating the managed object with the same
 * arguments. dispatchKeyEvent is the only method routed to managed code through the registered
 * table. The runtime keeps referenced objects alive through a list that it adds to and clears.
 */
package prirazo;

public class StepUpCodeInput
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// There is a single entry, for dispatchKeyEvent, which takes a KeyEvent and returns a
		// boolean.
		__md_methods = 
			"n_dispatchKeyEvent:(Landroid/view/KeyEvent;)Z:GetDispatchKeyEvent_Landroid_view_KeyEvent_Handler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Droid.Shared.Controls.StepUpCodeInput, Sbg.Bol.Droid.Shared", StepUpCodeInput.class, __md_methods);
	}


	public StepUpCodeInput (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		// This runs after super so that the layout is fully constructed first; a subclass skips it
		// and activates from its own constructor.
		if (getClass () == StepUpCodeInput.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.StepUpCodeInput, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}


	public StepUpCodeInput (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == StepUpCodeInput.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.StepUpCodeInput, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public StepUpCodeInput (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == StepUpCodeInput.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.StepUpCodeInput, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public StepUpCodeInput (android.content.Context context)
	{
		super (context);
		if (getClass () == StepUpCodeInput.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.StepUpCodeInput, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	@Override
	public boolean dispatchKeyEvent (android.view.KeyEvent event)
	{
		// The Java body never calls super.dispatchKeyEvent, so whether the event reaches child
		// views, and what is returned up the hierarchy, depends entirely on the managed handler.
		return n_dispatchKeyEvent (event);
	}

	private native boolean n_dispatchKeyEvent (android.view.KeyEvent event);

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
		// Clearing keeps the list object for reuse; a null list means nothing was ever added, so
		// there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
