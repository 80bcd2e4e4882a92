// Stand-in for mono.android.TypeManager of the .NET for Android runtime (not part of this project): keeps which .NET type each Java object was activated as.
package mono.android;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Activation of the .NET peers of Java objects. The .NET runtime would construct the managed
 * object here; without it, only the pairing of each Java object with its .NET type is kept.
 */
public final class TypeManager {
	private static final Map<Object, String> activatedPeers = new WeakHashMap<> ();

	private TypeManager ()
	{
	}

	/**
	 * Records that {@code instance} was created as the Java half of the .NET type {@code typeName}.
	 *
	 * @param typeName the assembly-qualified name of the .NET type
	 * @param signature the .NET types of the constructor arguments, separated by ':'
	 * @param instance the Java object
	 * @param parameterList the constructor arguments
	 */
	public static void Activate (String typeName, String signature, Object instance, Object[] parameterList)
	{
		synchronized (activatedPeers) {
			activatedPeers.put (instance, typeName);
		}
	}
}
