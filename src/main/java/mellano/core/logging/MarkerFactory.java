package mellano.core.logging;

import mellano.core.logging.impl.Slf4jMarkerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory of {@link IMarker} instances backed by SLF4J markers.
 */
public class MarkerFactory {
	private static Map<String, IMarker> markers = new HashMap<String, IMarker>();

	/**
	 * Proxy to Slf4j Marker factory. getMarker returns a cached instance per name.
	 *
	 * @param name
	 *            The name of the Marker
	 * @return The IMarker for the given name
	 */
	public static synchronized IMarker getMarker(String name) {
		// Cached per name, so repeated calls return the same adapter around the same SLF4J marker.
		IMarker marker = markers.get(name);
		if (marker == null) {
			marker = new Slf4jMarkerAdapter(org.slf4j.MarkerFactory.getMarker(name));
			markers.put(name, marker);
		}
		return marker;
	}

	/**
	 * This marker factory produces references to detached markers i.e. markers which are not cached by this factory.
	 *
	 * @param name
	 *            Name to create a marker
	 * @return Marker reference
	 */
	public static IMarker getDetachedMarker(String name) {
		// A new adapter on each call; nothing is added to the cache.
		return new Slf4jMarkerAdapter(org.slf4j.MarkerFactory.getDetachedMarker(name));
	}

	/**
	 * Determine if the given marker exists.
	 *
	 * @param name
	 *            An identity to detect existence of a cached marker.
	 *
	 * @return Return true if such a marker already exists, false otherwise.
	 */
	public synchronized boolean exists(String name) {
		if (name == null) {
			return false;
		}
		synchronized (MarkerFactory.class) {
			return markers.containsKey(name);
		}
	}

	/**
	 * Detach an existing marker.
	 *
	 * @param name
	 *            a marker with the given name will be detached if it exists
	 * @return true if the marker was cached here and detached from the SLF4J marker factory
	 */
	public boolean detachMarker(String name) {
		if (name == null) {
			return false;
		}
		// Both steps always run: the SLF4J detach happens first, and the cache entry is removed
		// even if that detach reports false. Returns true only when both succeed.
		boolean successfullyDetached = org.slf4j.MarkerFactory.getIMarkerFactory().detachMarker(name);

		synchronized (MarkerFactory.class) {
			return markers.remove(name) != null && successfullyDetached;
		}

	}
}
