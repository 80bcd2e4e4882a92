// Stand-in for mono.android.TypeManager of the .NET for Android runtime (not part of this project): takes each Java object's activation.
package mono.android;

/**
 * Activation of the .NET peers of Java objects. The .NET runtime would construct the managed
 * object here; without it, activating does nothing.
 */
public final class TypeManager {
	private TypeManager ()
	{
	}

	/**
	 * Activates {@code instance} as the Java half of the .NET type {@code typeName}.
	 *
	 * @param typeName the assembly-qualified name of the .NET type
	 * @param signature the .NET types of the constructor arguments, separated by ':'
	 * @param instance the Java object
	 * @param parameterList the constructor arguments
	 */
	public static void Activate (String typeName, String signature, Object instance, Object[] parameterList)
	{
	}
}
