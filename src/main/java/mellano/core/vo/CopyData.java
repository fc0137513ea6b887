/*
 * Declares two copyData overloads: one takes an object, the other returns one.
 */
package mellano.core.vo;

public interface CopyData {
    void copyData(Object object);
    Object copyData();
}
