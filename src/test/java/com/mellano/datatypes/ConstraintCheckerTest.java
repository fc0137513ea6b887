/*
 * Tests MaxLengthChecker and DecimalSizeChecker through reflection. An annotated Account getter is
 * looked up by name, its annotation is read, and the returned value is checked against it. A valid
 * value yields null; an invalid one yields a message naming the field, the measured size and the
 * limit.
 */
package com.mellano.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.junit.Test;

public class ConstraintCheckerTest {

	public static class Account {
		private final String name;
		private final BigDecimal balance;

		Account(String name, BigDecimal balance) {
			this.name = name;
			this.balance = balance;
		}

		@MaxLength(5)
		public String getName() {
			return name;
		}

		@DecimalSize(precision = 5, scale = 2)
		public BigDecimal getBalance() {
			return balance;
		}
	}

	/**
	 * Chooses the checker by annotation: MaxLength if the getter carries it, otherwise
	 * DecimalSize.
	 */
	private static String check(Account account, String getterName) throws Exception {
		Method getter = Account.class.getMethod(getterName);
		MaxLength maxLength = getter.getAnnotation(MaxLength.class);
		if (maxLength != null) {
			return new MaxLengthChecker().validate(maxLength, account, getter);
		}
		return new DecimalSizeChecker().validate(getter.getAnnotation(DecimalSize.class), account, getter);
	}

	@Test
	public void maxLengthAcceptsShortAndRejectsLongValues() throws Exception {
		assertNull(check(new Account("Alice", null), "getName"));
		// Alicia has 6 characters, one over the limit of 5; Alice, with exactly 5, passes.
		assertEquals("Field: Name has length 6, maximum allowed is 5",
				check(new Account("Alicia", null), "getName"));
	}

	@Test
	public void decimalSizeChecksPrecisionThenScale() throws Exception {
		assertNull(check(new Account(null, new BigDecimal("123.45")), "getBalance"));
		// 1234.56 has precision 6 and scale 2, so only precision fails; 1.234 has precision 4 and
		// scale 3, so only scale fails.
		assertEquals("Field: Balance has precision 6, maximum allowed is 5",
				check(new Account(null, new BigDecimal("1234.56")), "getBalance"));
		assertEquals("Field: Balance has scale 3, maximum allowed is 2",
				check(new Account(null, new BigDecimal("1.234")), "getBalance"));
	}
}
