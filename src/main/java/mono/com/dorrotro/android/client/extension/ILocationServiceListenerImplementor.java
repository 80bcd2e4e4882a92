/*
 * Delivers location results from the Java ILocationServiceListener interface to managed Mono code.
 * The class initializer registers both native callbacks with the Mono runtime, and the constructor
 * activates the managed peer. onSuccess and onFailure each hand their argument unchanged to their
 * own native method, so the managed side receives whatever a null Location or exception is.
 */
package mono.com.dorrotro.android.client.extension;

public class ILocationServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorrotro.android.client.extension.ILocationServiceListener
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry names a native method and its JNI signature, followed by a
		// handler and the managed type holding it; the trailing empty string adds nothing.
		__md_methods = 
			"n_onFailure:(Ljava/lang/Exception;)V:GetOnFailure_Ljava_lang_Exception_Handler:Com.Dorrotro.Android.Client.Extension.ILocationServiceListenerInvoker, Common.Droid\n" +
			"n_onSuccess:(Landroid/location/Location;)V:GetOnSuccess_Landroid_location_Location_Handler:Com.Dorrotro.Android.Client.Extension.ILocationServiceListenerInvoker, Common.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Dorrotro.Android.Client.Extension.ILocationServiceListenerImplementor, Common.Droid", ILocationServiceListenerImplementor.class, __md_methods);
	}
	
	public ILocationServiceListenerImplementor ()
	{
		super ();
		if (getClass () == ILocationServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorrotro.Android.Client.Extension.ILocationServiceListenerImplementor, Common.Droid", "", this, new java.lang.Object[] {  });
	}
	
	@Override
	public void onFailure (java.lang.Exception exception)
	{
		n_onFailure (exception);
	}
	
	private native void n_onFailure (java.lang.Exception exception);
	

	@Override
	public void onSuccess (android.location.Location location)
	{
		n_onSuccess (location);
	}
	
	private native void n_onSuccess (android.location.Location location);
	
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
