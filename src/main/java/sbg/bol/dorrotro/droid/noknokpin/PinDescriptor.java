/*
 * Makes a PIN authenticator descriptor whose answers come from a managed .NET peer through the
 * Mono Android runtime. The static block registers the class and its native method table when the
 * class loads. Constructors then create the managed peer, and each public getter forwards to a
 * native method bound by that table. The reference list keeps objects reachable for the peer.
 */
package sbg.bol.dorrotro.droid.noknokpin;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;

public class PinDescriptor
	extends IAuthenticatorDescriptor
	implements
		mono.android.IGCUserPeer
{

	public static final String __md_methods;
	static {
		// Each entry holds a native method name, its JNI signature and a handler name, separated
		// by colons and ended by a newline.
		__md_methods = 
			"n_getAuthenticatorSelectorClass:()Ljava/lang/Class;:GetGetAuthenticatorSelectorClassHandler\n" +
			"n_getDescription:()I:GetGetDescriptionHandler\n" +
			"n_getIcon:()I:GetGetIconHandler\n" +
			"n_getMatcherClass:()Ljava/lang/Class;:GetGetMatcherClassHandler\n" +
			"n_getTitle:()I:GetGetTitleHandler\n" +
			"n_getUserVerification:()Ljava/util/EnumSet;:GetGetUserVerificationHandler\n" +
			"";
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.DorroTroPin.PinDescriptor, Sbg.Bol.DorroTro.Droid", PinDescriptor.class, __md_methods);
	}

	public PinDescriptor ()
	{
		super ();
		// Activation runs only when the runtime class is exactly PinDescriptor; the empty
		// signature string selects the parameterless managed constructor.
		if (getClass () == PinDescriptor.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.DorroTroPin.PinDescriptor, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}

	public PinDescriptor (android.content.Context context)
	{
		super ();
		if (getClass () == PinDescriptor.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.DorroTroPin.PinDescriptor, Sbg.Bol.DorroTro.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public java.lang.Class getAuthenticatorSelectorClass ()
	{
		return n_getAuthenticatorSelectorClass ();
	}

	private native java.lang.Class n_getAuthenticatorSelectorClass ();


	public int getDescription ()
	{
		return n_getDescription ();
	}

	private native int n_getDescription ();


	public int getIcon ()
	{
		return n_getIcon ();
	}

	private native int n_getIcon ();


	public java.lang.Class getMatcherClass ()
	{
		return n_getMatcherClass ();
	}

	private native java.lang.Class n_getMatcherClass ();


	public int getTitle ()
	{
		return n_getTitle ();
	}

	private native int n_getTitle ();


	public java.util.EnumSet getUserVerification ()
	{
		return n_getUserVerification ();
	}

	private native java.util.EnumSet n_getUserVerification ();

	/**
	 * Created on the first add, so objects stay reachable from this instance until cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing before any add does nothing, because the list is still null.
		if (refList != null)
			refList.clear ();
	}
}
