/*
 * Passes the two outcomes of saving an OobReceiver configuration, saved or incorrect, from Java
 * callers to managed Mono code. The class initializer registers both native callbacks with the
 * Mono runtime, and the constructor activates the managed peer for exact instances.
 * configurationDidSave and configurationWasIncorrect each just invoke their native method.
 */
package mono.com.dorrotro.android.client.oobsdk;

public class OobReceiver_ConfigurationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.oobsdk.OobReceiver.ConfigurationListener
{
	public static final String __md_methods;
	static {
		// Two entries, one per callback, each with the signature ()V for a no-argument void
		// method.
		__md_methods = 
			"n_configurationDidSave:()V:GetConfigurationDidSaveHandler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/IConfigurationListenerInvoker, AppSdk.Plus.Droid\n" +
			"n_configurationWasIncorrect:()V:GetConfigurationWasIncorrectHandler:Com.Dorrotro.Android.Client.Oobsdk.OobReceiver/IConfigurationListenerInvoker, AppSdk.Plus.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+IConfigurationListenerImplementor, AppSdk.Plus.Droid", OobReceiver_ConfigurationListenerImplementor.class, __md_methods);
	}
	
	public OobReceiver_ConfigurationListenerImplementor ()
	{
		super ();
		if (getClass () == OobReceiver_ConfigurationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Oobsdk.OobReceiver+IConfigurationListenerImplementor, AppSdk.Plus.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public void configurationDidSave ()
	{
		n_configurationDidSave ();
	}
	
	private native void n_configurationDidSave ();
	

	@Override
	public void configurationWasIncorrect ()
	{
		n_configurationWasIncorrect ();
	}
	
	private native void n_configurationWasIncorrect ();
	
	/**
	 * Holds objects handed in through monodroidAddReference; clearing empties the list but keeps
	 * it allocated.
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
