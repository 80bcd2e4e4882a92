// Stand-in for mono.android.IGCUserPeer of the .NET for Android runtime (not part of this project): the interface every Java half of a .NET class implements.
package mono.android;

/** A Java object whose .NET peer keeps references alive through it. */
public interface IGCUserPeer {
	/** Keeps {@code obj} reachable for as long as this peer lives. */
	void monodroidAddReference (java.lang.Object obj);

	/** Drops the references kept by {@link #monodroidAddReference}. */
	void monodroidClearReferences ();
}
