/*
 * Hands a Java communication-problem listener's callbacks to .NET code: the static block registers
 * the native methods against a managed type, the constructor binds each instance to its managed
 * peer, and onError and onFailure pass their arguments unchanged to native methods.
 */
package mono.com.dynatrace.android.agent.comm;


public class CommunicationProblemListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.agent.comm.CommunicationProblemListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds, colon-separated, the native method name, its JNI
		// signature, the managed handler getter and the invoker type; a signature such as
		// (ILjava/lang/String;Ljava/lang/String;)V means int, String, String returning void.
		__md_methods = 
			"n_onError:(Ljava/lang/Throwable;)V:GetOnError_Ljava_lang_Throwable_Handler:Dynatrace.MAUI.Binding.Android.Comm.ICommunicationProblemListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"n_onFailure:(ILjava/lang/String;Ljava/lang/String;)V:GetOnFailure_ILjava_lang_String_Ljava_lang_String_Handler:Dynatrace.MAUI.Binding.Android.Comm.ICommunicationProblemListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Dynatrace.MAUI.Binding.Android.Comm.ICommunicationProblemListenerImplementor, Dynatrace.MAUI.Binding.Android", CommunicationProblemListenerImplementor.class, __md_methods);
	}


	public CommunicationProblemListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass is left to bind its own managed
		// type.
		if (getClass () == CommunicationProblemListenerImplementor.class)
			mono.android.TypeManager.Activate ("Dynatrace.MAUI.Binding.Android.Comm.ICommunicationProblemListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onError (java.lang.Throwable p0)
	{
		n_onError (p0);
	}

	private native void n_onError (java.lang.Throwable p0);


	public void onFailure (int p0, java.lang.String p1, java.lang.String p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (int p0, java.lang.String p1, java.lang.String p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
