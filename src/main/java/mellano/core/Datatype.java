package mellano.core;

/**
 * Tag interface. Interfaces that are serialized by the serialization
 * mechanisms extend mellano.core.Datatype to carry this tag.
 */
public interface Datatype {}
