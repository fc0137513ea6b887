/*
 * Checks VoClass and ConvertType on the Person value object: setters that convert their argument
 * to the property type, conversions among strings, numbers, dates, calendars and arrays, the
 * messages of failed conversions, and reflective calls on objects whose class is not public.
 */
package mellano.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import mellano.core.CoreRuntimeException;
import mellano.core.vo.Person;

import org.junit.Test;

public class VoClassTest {

	@Test
	public void invokeSetterConvertsItsArgument() {
		Person p = new Person();
		VoClass voc = VoClass.findVoClass(Person.class);
		// Strings are converted to the setter's type: "55" becomes the int 55, and the ISO string
		// one day past the epoch becomes Date(86400000), that is 24 × 3600 × 1000 ms.
		voc.invokeSetter(null, p, "Age", "55");
		voc.invokeSetter(null, p, "Born", "1970-01-02T00:00:00Z");
		// The three-argument form still converts: a Long 3 reaches setKids as the Integer 3.
		voc.invokeSetter(p, "Kids", Long.valueOf(3));
		assertEquals(55, voc.invokeGetter(p, "Age"));
		assertEquals(new Date(86400000L), p.getBorn());
		assertEquals(Integer.valueOf(3), p.getKids());
	}

	@Test
	public void convertDatesAndNumbers() {
		assertEquals(42, ConvertType.convert(null, "42", Integer.class));
		assertEquals(new BigDecimal("2.5"), ConvertType.convert(null, "2.5", BigDecimal.class));
		// Converting 7.9 to Long drops the fraction rather than rounding, giving 7.
		assertEquals(7L, ConvertType.convert(null, new BigDecimal("7.9"), Long.class));
		assertEquals(3.0, ConvertType.convert(null, 3, Double.class));
		assertArrayEquals(new int[] {1, 2}, (int[]) ConvertType.convert(null, new String[] {"1", "2"}, int[].class));
		assertEquals("1970-01-01T00:00:00Z", ConvertType.convert(null, new Date(0), String.class));
		assertEquals(new Date(0), ConvertType.convert(null, "1970-01-01T00:00:00Z", Date.class));
		assertEquals(new Date(0), ((Calendar) ConvertType.convert(null, new Date(0), Calendar.class)).getTime());
		// An 18-digit long is more than a double holds exactly, so this passes only if the
		// conversion keeps it whole.
		assertEquals(new BigDecimal("-863459862234987602"), ConvertType.convert(null, -863459862234987602L, BigDecimal.class));
	}

	@Test
	public void failedConversionsSayWhy() {
		// A String source is named as String in the message, while other sources give the full
		// class name, as the messages below expect.
		assertFails("Cannot convert a value of type String to type java.util.TimeZone.", "Europe/Paris", TimeZone.class);
		assertFails("Cannot convert a value of type java.lang.Boolean to type java.util.Date.", Boolean.TRUE, Date.class);
		// A string meant as a date that cannot be parsed gets its own message naming the value.
		assertFails("Cannot convert yesterday to a date.", "yesterday", Date.class);
		assertFails("Cannot convert a value of type java.util.Date to type java.util.TimeZone.", new Date(0), TimeZone.class);
		assertFails("Cannot convert a value of type java.util.GregorianCalendar to type java.util.TimeZone.", new GregorianCalendar(), TimeZone.class);
		try {
			// Person has no Height property, so the setter lookup fails and the message names the
			// class in full.
			VoClass.findVoClass(Person.class).invokeSetter(null, new Person(), "Height", "2");
			fail();
		} catch (CoreRuntimeException e) {
			assertEquals("No setter for property Height in class mellano.core.vo.Person.", e.getMessage());
		}
	}

	@Test
	public void invokeOnANonPublicClassCallsTheRightOverloadAndReportsItsException() {
		// The synchronized wrapper's class is not public, so invoke must reach remove through an
		// accessible method; with the Integer 1 it must pick remove(int), which returns "b", and
		// not remove(Object).
		List<String> list = Collections.synchronizedList(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		assertEquals("b", VoClass.invoke(null, list, "remove", new Object[] {1}));
		assertEquals(Arrays.asList("a", "c"), list);
		try {
			// The UnsupportedOperationException from the unmodifiable list must come back as the
			// cause of a CoreRuntimeException.
			VoClass.invoke(null, Collections.unmodifiableList(list), "add", new Object[] {"d"});
			fail();
		} catch (CoreRuntimeException e) {
			assertTrue(e.getCause() instanceof UnsupportedOperationException);
		}
	}

	/**
	 * Fails unless converting value to type throws a CoreRuntimeException with exactly this
	 * message.
	 */
	private static void assertFails(String message, Object value, Class<?> type) {
		try {
			ConvertType.convert(null, value, type);
			fail(type + " from " + value);
		} catch (CoreRuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
