/*
 * Java peer that lets a managed class serve as an IMatcher for the SDK. The static block registers
 * the managed type and its seven interface methods with the Mono runtime, binding the n_ natives
 * before any instance exists. Each constructor asks the runtime to create the matching managed
 * object, and every IMatcher call (authenticate, register, settings, cancel and the enrolment and
 * user-ID checks) goes straight to its native counterpart. The peer holds no matcher state of its
 * own beyond the reference list.
 */
package garritix;

public class SbgPinMatcher
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.asm.sdk.IMatcher
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike a plain override entry, each entry has a fourth colon-separated field naming the
		// managed invoker type that supplies the handler, because these methods implement an
		// interface rather than override a class method.
		__md_methods = 
			"n_authenticate:(Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherInParams;)Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherOutParams;:GetAuthenticate_Lcom_dorrotro_android_client_asm_sdk_IMatcher_MatcherInParams_Handler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_cancel:()V:GetCancelHandler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_getMatcherDefinedParamsClassList:()Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherDefinedParamsClassList;:GetG_MatcherDefinedParamsClassListHandler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_isUserEnrolled:()Lcom/dorrotro/android/client/asm/sdk/IMatcher$EnrollState;:GetIsUserEnrolledHandler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_isUserIDValid:([B)Z:GetIsUserIDValid_arrayBHandler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_register:(Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherInParams;)Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherOutParams;:GetRegister_Lcom_dorrotro_android_client_asm_sdk_IMatcher_MatcherInParams_Handler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"n_settings:(Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherSettingsInParams;)Lcom/dorrotro/android/client/asm/sdk/IMatcher$MatcherSettingsOutParams;:GetSettings_Lcom_dorrotro_android_client_asm_sdk_IMatcher_MatcherSettingsInParams_Handler:Com.Dorrotro.Android.Client.Asm.Sdk.IMatcherInvoker, AsmSdk.Droid\n" +
			"";
		// Done during class initialization, so the native methods are bound before any constructor
		// or interface call can reach them.
		mono.android.Runtime.register ("Sbg.Bol.DorroTro.Droid.DorroTroPin.SbgPinMatcher, Sbg.Bol.DorroTro.Droid", SbgPinMatcher.class, __md_methods);
	}


	public SbgPinMatcher ()
	{
		super ();
		// Skipped for subclasses so that only the most derived class activates its managed type,
		// with no constructor arguments.
		if (getClass () == SbgPinMatcher.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.DorroTroPin.SbgPinMatcher, Sbg.Bol.DorroTro.Droid", "", this, new java.lang.Object[] {  });
	}


	public SbgPinMatcher (android.content.Context context, com.dorrotro.android.client.asm.sdk.ProtocolType type)
	{
		super ();
		// The context and protocol type are not stored on the Java side; they only reach the
		// managed constructor, whose parameter types are listed colon-separated in the same order
		// as the argument array.
		if (getClass () == SbgPinMatcher.class)
			mono.android.TypeManager.Activate ("Sbg.Bol.DorroTro.Droid.DorroTroPin.SbgPinMatcher, Sbg.Bol.DorroTro.Droid", "Android.Content.Context, Mono.Android:Com.Dorrotro.Android.Client.Asm.Sdk.ProtocolType, AsmSdk.Droid", this, new java.lang.Object[] { context, type });
	}


	@Override
	public com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams authenticate (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams params)
	{
		// Whatever the native side returns, including null, is handed back to the SDK unchanged.
		return n_authenticate (params);
	}

	private native com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams n_authenticate (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams params);


	@Override
	public void cancel ()
	{
		n_cancel ();
	}

	private native void n_cancel ();


	@Override
	public com.dorrotro.android.client.asm.sdk.IMatcher.MatcherDefinedParamsClassList getMatcherDefinedParamsClassList ()
	{
		return n_getMatcherDefinedParamsClassList ();
	}

	private native com.dorrotro.android.client.asm.sdk.IMatcher.MatcherDefinedParamsClassList n_getMatcherDefinedParamsClassList ();


	@Override
	public com.dorrotro.android.client.asm.sdk.IMatcher.EnrollState isUserEnrolled ()
	{
		return n_isUserEnrolled ();
	}

	private native com.dorrotro.android.client.asm.sdk.IMatcher.EnrollState n_isUserEnrolled ();


	@Override
	public boolean isUserIDValid (byte[] userId)
	{
		return n_isUserIDValid (userId);
	}

	private native boolean n_isUserIDValid (byte[] userId);


	@Override
	public com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams register (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams params)
	{
		return n_register (params);
	}

	private native com.dorrotro.android.client.asm.sdk.IMatcher.MatcherOutParams n_register (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherInParams params);


	@Override
	public com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsOutParams settings (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsInParams params)
	{
		return n_settings (params);
	}

	private native com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsOutParams n_settings (com.dorrotro.android.client.asm.sdk.IMatcher.MatcherSettingsInParams params);

	/**
	 * Lazily created by the first monodroidAddReference call and cleared in place by
	 * monodroidClearReferences.
	 */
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
