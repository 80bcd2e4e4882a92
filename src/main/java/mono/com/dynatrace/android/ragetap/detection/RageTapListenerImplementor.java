/*
 * Passes rage-tap detections from the Java listener interface to a managed handler. Loading the
 * class registers its one native method, and the constructor activates the managed peer when the
 * class is not subclassed. onRageTap then hands the session, the tap and the flag straight to
 * native code.
 */
package mono.com.dynatrace.android.ragetap.detection;

public class RageTapListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.ragetap.detection.RageTapListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// This is a single entry: native name, JNI signature with Z marking the boolean argument,
		// handler getter, then managed type and assembly.
		__md_methods = 
			"n_onRageTap:(Lcom/dynatrace/android/agent/data/Session;Lcom/dynatrace/android/ragetap/detection/RageTap;Z)V:GetOnRageTap_Lcom_dynatrace_android_agent_data_Session_Lcom_dynatrace_android_ragetap_detection_RageTap_ZHandler:Com.Dynatrace.Android.Ragetap.Detection.IRageTapListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dynatrace.Android.Ragetap.Detection.IRageTapListenerImplementor, Dynatrace.MAUI.Binding.Android", RageTapListenerImplementor.class, __md_methods);
	}


	public RageTapListenerImplementor ()
	{
		super ();
		if (getClass () == RageTapListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Ragetap.Detection.IRageTapListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onRageTap (com.dynatrace.android.agent.data.Session p0, com.dynatrace.android.ragetap.detection.RageTap p1, boolean p2)
	{
		n_onRageTap (p0, p1, p2);
	}

	private native void n_onRageTap (com.dynatrace.android.agent.data.Session p0, com.dynatrace.android.ragetap.detection.RageTap p1, boolean p2);

	/**
	 * Allocated lazily on the first add; clearing leaves it allocated but empty.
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
