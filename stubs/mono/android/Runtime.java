// Stand-in for mono.android.Runtime of the .NET for Android runtime (not part of this project): keeps which .NET type each Java class registered.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registration of the Java halves of .NET classes. The .NET runtime would bind each class's
 * {@code n_} methods to the managed type here; without it, only the pairing is kept.
 */
public final class Runtime {
	private static final Map<Class<?>, String> registeredTypes = new ConcurrentHashMap<> ();

	private Runtime ()
	{
	}

	/**
	 * Records that {@code type} is the Java half of the .NET type {@code managedType}.
	 *
	 * @param managedType the assembly-qualified name of the .NET type
	 * @param type the Java class
	 * @param methods the {@code n_} methods the class hands to .NET, one per line
	 */
	public static void register (String managedType, Class<?> type, String methods)
	{
		registeredTypes.put (type, managedType);
	}
}
