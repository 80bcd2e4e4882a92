/*
 * Java peer of a managed AppCompat edit text that overrides no widget methods, so every widget
 * call reaches the standard AppCompatEditText. Each of the three constructors mirrors a superclass
 * constructor, calls it first, and then activates the managed object with the same arguments. The
 * runtime keeps referenced objects alive through a list that it fills and clears.
 */
package prirazo;

public class DisableCopyPasteAppCompatEditText
	extends androidx.appcompat.widget.AppCompatEditText
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Runs once when the class loads, before any constructor; the empty method table means no
		// Java method here is routed to managed code.
		mono.android.Runtime.register ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteAppCompatEditText, Sbg.Bol.Droid.Shared", DisableCopyPasteAppCompatEditText.class, __md_methods);
	}


	public DisableCopyPasteAppCompatEditText (android.content.Context context)
	{
		super (context);
		if (getClass () == DisableCopyPasteAppCompatEditText.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteAppCompatEditText, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public DisableCopyPasteAppCompatEditText (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == DisableCopyPasteAppCompatEditText.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteAppCompatEditText, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public DisableCopyPasteAppCompatEditText (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The type string has one colon-separated entry per argument, in the same order as the
		// Object array; the int is boxed automatically.
		if (getClass () == DisableCopyPasteAppCompatEditText.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteAppCompatEditText, Sbg.Bol.Droid.Shared", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never receives a reference allocates
		// nothing.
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
