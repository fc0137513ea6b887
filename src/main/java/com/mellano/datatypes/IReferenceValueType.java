package com.mellano.datatypes;

/**
 * Marks a reference value type, which needs no public no-argument constructor.
 */
public interface IReferenceValueType {
}
