/*
 * Delivers a Java screen-metrics listener's callback to .NET: class initialization registers the
 * native method with the managed invoker type, each instance is activated against its managed peer
 * on construction, and onScreenMetrics hands its ScreenMetrics object straight to native code.
 */
package mono.com.dynatrace.android.lifecycle.activitytracking.metrics;


public class ScreenMetricsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetricsListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature takes one ScreenMetrics object and returns void; the handler getter
		// name repeats that signature with slashes turned into underscores and the semicolon
		// dropped.
		__md_methods = 
			"n_onScreenMetrics:(Lcom/dynatrace/android/lifecycle/activitytracking/metrics/ScreenMetrics;)V:GetOnScreenMetrics_Lcom_dynatrace_android_lifecycle_activitytracking_metrics_ScreenMetrics_Handler:Com.Dynatrace.Android.Lifecycle.Activitytracking.Metrics.IScreenMetricsListenerInvoker, Dynatrace.MAUI.Binding.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dynatrace.Android.Lifecycle.Activitytracking.Metrics.IScreenMetricsListenerImplementor, Dynatrace.MAUI.Binding.Android", ScreenMetricsListenerImplementor.class, __md_methods);
	}


	public ScreenMetricsListenerImplementor ()
	{
		super ();
		if (getClass () == ScreenMetricsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dynatrace.Android.Lifecycle.Activitytracking.Metrics.IScreenMetricsListenerImplementor, Dynatrace.MAUI.Binding.Android", "", this, new java.lang.Object[] {  });
	}


	public void onScreenMetrics (com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetrics p0)
	{
		n_onScreenMetrics (p0);
	}

	private native void n_onScreenMetrics (com.dynatrace.android.lifecycle.activitytracking.metrics.ScreenMetrics p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object, so a later monodroidAddReference reuses it.
		if (refList != null)
			refList.clear ();
	}
}
