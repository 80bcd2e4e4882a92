/*
 * Java peer of a managed text-selection action mode callback. The registration table lists four
 * callbacks, and each Java override only passes its arguments to a private native method that the
 * registration binds to a managed handler, returning that result unchanged. onGetContentRect is
 * not overridden, so Callback2's own version applies.
 */
package prirazo;

public class DisableCopyPasteCustomSelectionActionModeCallback
	extends android.view.ActionMode.Callback2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry holds the native method name, its JNI signature and the handler getter,
		// separated by colons and ended by a newline; for example, a signature taking ActionMode
		// and MenuItem and ending in Z returns a boolean.
		__md_methods = 
			"n_onActionItemClicked:(Landroid/view/ActionMode;Landroid/view/MenuItem;)Z:GetOnActionItemClicked_Landroid_view_ActionMode_Landroid_view_MenuItem_Handler\n" +
			"n_onCreateActionMode:(Landroid/view/ActionMode;Landroid/view/Menu;)Z:GetOnCreateActionMode_Landroid_view_ActionMode_Landroid_view_Menu_Handler\n" +
			"n_onDestroyActionMode:(Landroid/view/ActionMode;)V:GetOnDestroyActionMode_Landroid_view_ActionMode_Handler\n" +
			"n_onPrepareActionMode:(Landroid/view/ActionMode;Landroid/view/Menu;)Z:GetOnPrepareActionMode_Landroid_view_ActionMode_Landroid_view_Menu_Handler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteCustomSelectionActionModeCallback, Sbg.Bol.Droid.Shared", DisableCopyPasteCustomSelectionActionModeCallback.class, __md_methods);
	}


	public DisableCopyPasteCustomSelectionActionModeCallback ()
	{
		super ();
		// The empty type string matches the empty argument array of this no-argument constructor.
		if (getClass () == DisableCopyPasteCustomSelectionActionModeCallback.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.Droid.Shared.Controls.DisableCopyPasteCustomSelectionActionModeCallback, Sbg.Bol.Droid.Shared", "", this, new java.lang.Object[] {  });
	}


	@Override
	public boolean onActionItemClicked (android.view.ActionMode mode, android.view.MenuItem item)
	{
		// The managed handler's result goes straight back to the framework as the flag saying
		// whether the click was handled.
		return n_onActionItemClicked (mode, item);
	}

	private native boolean n_onActionItemClicked (android.view.ActionMode mode, android.view.MenuItem item);


	@Override
	public boolean onCreateActionMode (android.view.ActionMode mode, android.view.Menu menu)
	{
		// Per ActionMode.Callback, a false result from the managed handler makes the framework
		// abort the action mode instead of starting it.
		return n_onCreateActionMode (mode, menu);
	}

	private native boolean n_onCreateActionMode (android.view.ActionMode mode, android.view.Menu menu);


	@Override
	public void onDestroyActionMode (android.view.ActionMode mode)
	{
		n_onDestroyActionMode (mode);
	}

	private native void n_onDestroyActionMode (android.view.ActionMode mode);


	@Override
	public boolean onPrepareActionMode (android.view.ActionMode mode, android.view.Menu menu)
	{
		return n_onPrepareActionMode (mode, menu);
	}

	private native boolean n_onPrepareActionMode (android.view.ActionMode mode, android.view.Menu menu);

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
		if (refList != null)
			refList.clear ();
	}
}
