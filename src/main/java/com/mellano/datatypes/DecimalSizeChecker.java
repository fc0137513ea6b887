/*
 * Checks a BigDecimal read through a getter against a DecimalSize limit. It returns a message when
 * the limit is exceeded and null when the value is null or fits, and a reflection error returns
 * the exception text.
 */
package com.mellano.datatypes;

import java.lang.reflect.Method;
import java.math.BigDecimal;

public class DecimalSizeChecker implements ConstraintChecker<DecimalSize> {

	@Override
	public String validate(DecimalSize constraint, Object obj, Method getter) {
		BigDecimal d = null;
		try {
			d = (BigDecimal) getter.invoke(obj, (Object[])null);
		} catch (Exception e) {
			return e.toString();
		}
		if (d == null) return null;
		// Precision is tested before scale, so a value that exceeds both limits reports only its
		// precision.
		if (d.precision() > constraint.precision()) {
			return "Field: " + getter.getName().substring(3) + " has precision " + 
				d.precision() + ", maximum allowed is " + constraint.precision();
		}
		if (d.scale() > constraint.scale()) {
			return "Field: " + getter.getName().substring(3) + " has scale " + 
					d.scale() + ", maximum allowed is " + constraint.scale();
		}
		return null;
	}

}
