/*
 * Reads a String through its getter and returns a message when it is longer than the MaxLength
 * value. A null string passes, and a reflection error returns the exception text.
 */
package com.mellano.datatypes;

import java.lang.reflect.Method;

public class MaxLengthChecker implements ConstraintChecker<MaxLength> {

	@Override
	public String validate(MaxLength constraint, Object obj, Method getter) {
		String s = null;
		try {
			s = (String) getter.invoke(obj, (Object[])null);
		} catch (Exception e) {
			return e.toString();
		}
		if (s == null) return null;
		if (s.length() > constraint.value()) {
			return "Field: " + getter.getName().substring(3) + " has length " + 
				s.length() + ", maximum allowed is " + constraint.value();
		}
		return null;
	}

}
