/*
 * Adapts an SLF4J Marker to the IMarker interface, forwarding name, reference and containment
 * queries to the wrapped marker. It also keeps its own set of the adapters added, so iteration
 * yields IMarker objects rather than raw SLF4J markers, and add and remove update both. Only other
 * Slf4jMarkerAdapter instances are accepted as references; any other IMarker is ignored or
 * reported as absent.
 */
package mellano.core.logging.impl;

import mellano.core.logging.IMarker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Marker;

public class Slf4jMarkerAdapter implements IMarker {
	
	private static final long serialVersionUID = -8940423614270746307L;
	
	private final Marker marker;
	
	private final Set<IMarker> references = new HashSet<>();
	
	public Slf4jMarkerAdapter(final Marker marker) {
		this.marker = marker;
	}

	@Override
	public String getName() {
		return marker.getName();
	}

	@Override
	public synchronized void add(final IMarker reference) {
		if (reference instanceof Slf4jMarkerAdapter) {
			marker.add(((Slf4jMarkerAdapter)reference).marker);
			references.add(reference);
		}
	}

	@Override
	public synchronized boolean remove(final IMarker reference) {
		if (reference instanceof Slf4jMarkerAdapter) {
			final boolean removed = marker.remove(((Slf4jMarkerAdapter)reference).marker);
			// Both removals have already run before the check, and the result is true only when
			// the wrapped marker and the local set each dropped the reference.
			return references.remove(reference) && removed;
		}
		return false;
	}

	@Override
	public boolean hasReferences() {
		return marker.hasReferences();
	}

	@Override
	public synchronized Iterator<IMarker> iterator() {
		// Iterates over a copy taken under the lock, so callers may keep iterating while add or
		// remove change the set.
		return new HashSet<>(references).iterator();
	}

	@Override
	public boolean contains(final IMarker other) {
		if (other instanceof Slf4jMarkerAdapter) {
			return marker.contains(((Slf4jMarkerAdapter) other).marker);
		}
		return false;
	}

	@Override
	public boolean contains(final String name) {
		return marker.contains(name);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Slf4jMarkerAdapter) {
			return marker.getName().equals(((Slf4jMarkerAdapter)obj).marker.getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return marker.getName().hashCode();
	}

	Marker getWrappedMarker() {
		return marker;
	}
}
