/*
 * Routes a Java crash listener's two notifications into .NET: registration in the static block
 * ties the native methods to a managed invoker type, each new instance is bound to its managed
 * peer, and both notify methods forward every argument untouched to a native call.
 */
package mono.com.dynatrace.android.agent.crash;


public class CrashListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.agent.crash.CrashListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_notifyCustomCrash:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetNotifyCustomCrash_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Dynatrace.MAUI.Binding.Android.Crash.ICrashListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"n_notifyJavaCrash:(Ljava/lang/Thread;Ljava/lang/Throwable;)V:GetNotifyJavaCrash_Ljava_lang_Thread_Ljava_lang_Throwable_Handler:Dynatrace.MAUI.Binding.Android.Crash.ICrashListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Dynatrace.MAUI.Binding.Android.Crash.ICrashListenerImplementor, Dynatrace.MAUI.Binding.Android", CrashListenerImplementor.class, __md_methods);
	}


	public CrashListenerImplementor ()
	{
		super ();
		// The exact-class test keeps subclasses from activating this managed type instead of their
		// own.
		if (getClass () == CrashListenerImplementor.class)
			mono.android.TypeManager.Activate ("Dynatrace.MAUI.Binding.Android.Crash.ICrashListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void notifyCustomCrash (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_notifyCustomCrash (p0, p1, p2, p3);
	}

	private native void n_notifyCustomCrash (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);


	/**
	 * The thread and throwable are forwarded as they are; nothing here catches what the managed
	 * handler throws.
	 */
	public void notifyJavaCrash (java.lang.Thread p0, java.lang.Throwable p1)
	{
		n_notifyJavaCrash (p0, p1);
	}

	private native void n_notifyJavaCrash (java.lang.Thread p0, java.lang.Throwable p1);

	/**
	 * Created on the first monodroidAddReference and only emptied, never set back to null, by
	 * monodroidClearReferences; each listed object stays reachable from Java while it is in the
	 * list.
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
		if (refList != null)
			refList.clear ();
	}
}
