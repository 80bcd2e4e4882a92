// Stand-in for mono.android.Runtime of the .NET for Android runtime (not part of this project): takes each Java class's registration.
package mono.android;

/**
 * Registration of the Java halves of .NET classes. The .NET runtime would bind each class's
 * {@code n_} methods to the managed type here; without it, registering does nothing.
 */
public final class Runtime {
	private Runtime ()
	{
	}

	/**
	 * Registers {@code type} as the Java half of the .NET type {@code managedType}.
	 *
	 * @param managedType the assembly-qualified name of the .NET type
	 * @param type the Java class
	 * @param methods the {@code n_} methods the class hands to .NET, one per line
	 */
	public static void register (String managedType, Class<?> type, String methods)
	{
	}
}
