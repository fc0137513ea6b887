package com.mellano.datatypes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Checks the value a getter returns against the getter's constraint annotation.
 */
public interface ConstraintChecker<A extends Annotation> {

	/**
	 * @return null if the value is valid, else a message saying why not
	 */
	String validate(A constraint, Object obj, Method getter);
}
