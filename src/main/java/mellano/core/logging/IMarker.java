package mellano.core.logging;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Markers provide special tags to the log messages.
 * Any message which carries a certain marker is the part of it.
 * Logging data with loggers which share same markera as with
 * initialized marker instance makes same change for the log data
 *
 */
public interface IMarker extends Serializable {

    /** Gets the marker name, which has to be non-null, non-empty,
     * unique string.
    */
    public String getName();
	
    /** Add a reference to this marker.
     *
     * @param reference The marker reference to add.
     */
    public void add( IMarker reference );

    /** Remove a reference from this marker.
     *
     * @param reference The marker reference to remove.
     *
     * @return True if the reference was removed, otherwise false.
     */
    public boolean remove( IMarker reference );

    /** Checks if this marker instance has any references.
     *
     * @return True, if this marker instance has any references, otherwise 
     *         returns false. 
     */
    public boolean hasReferences();

    /** Gets an <code>Iterator</code> over the reference Markers added
     * to this Marker. The set may be empty.
	 *
     * @return The <code>Iterator</code> over the references of this marker.
     */
    public Iterator<IMarker> iterator();

    /** Checks whether this marker instance contains a reference marker to the given
     * marker instance, i.e. checks whether a referenced marker has a reference with the
     * same reference value as the given marker instance.
     *
     * @param other The marker instance which is searched for.
     *
     * @return true, if this marker instance contains a reference marker to the given
     *         marker instance, otherwise false. Returns false, if a null reference is
     *         given.
     */
    public boolean contains( IMarker other );

    /** Checks whether this marker instance contains a reference marker with the given
     * name.
     *
     * @param name The name of the marker which is searched for among the references.
     *
     * @return true, if this marker instance contains a reference marker with the given
     *         name, otherwise false. Returns false, if a null name is given.
     */
    public boolean contains( String name );

    /** Compares the specified object with this Marker for equality. Returns
     * <code>true</code> if the given object is also a Marker and the two Markers
     * have the same name. More formally, two Markers <code>m1</code> and
     * <code>m2</code> are equal if
     * <code>m1.getName().equals(m2.getName())</code>.)<p>
     *
     * @param other the object to be compared for equality with this Marker
     * @return <code>true</code> if the specified object is equal to this Marker
     */
    public boolean equals( Object other );

    /** Returns the hash code for this Marker, which will return the hash code
     * of its name. See {@link #equals(Object)} for details.
     *
     * @return the hash code for this Marker.
     */
    public int hashCode();
}
