/*
 * Evaluates sample expressions against one fixed context, each time with a new CoreExpr, and
 * compares the results with their exact Java values and types. The examples cover arithmetic,
 * comparisons, conversions, dates and paths; assertFails checks the error key each bad expression
 * produces and, where one is given, the type of its cause.
 */
package mellano.core.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

/**
 * The expression language's examples, evaluated once each as a caller does.
 */
public class CoreExprExamplesTest {

	/**
	 * Order amount 150, status "Open", customer "ACME Corp", and items priced 10, 20 and 30.
	 */
	private static Map<String, Object> context() {
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("amount", 150);
		order.put("status", "Open");
		order.put("customer", "ACME Corp");
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("order", order);
		context.put("items", new Object[] { item(10), item(20), item(30) });
		return context;
	}

	private static Map<String, Object> item(int price) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("price", price);
		return item;
	}

	private static Object eval(String expression) {
		return new CoreExpr().evaluate(null, context(), null, expression);
	}

	/**
	 * EXPR_INVALID_EXPR takes no parameter, while the other keys carry the expression text; a null
	 * cause skips the check of the cause.
	 */
	private static void assertFails(String expression, String key, Class<?> cause) {
		try {
			eval(expression);
			fail(expression);
		} catch (CoreRuntimeException e) {
			String expected = key.equals("EXPR_INVALID_EXPR") ? LStr.make(key).toString()
					: LStr.make(key, expression).toString();
			assertEquals(expression, expected, e.getLocalizableString().toString());
			if (cause != null) {
				assertTrue(expression, cause.isInstance(e.getCause()));
			}
		}
	}

	@Test
	public void arithmeticFollowsPrecedence() {
		assertEquals(7, eval("1 + 2 * 3"));
		assertEquals(9, eval("(1 + 2) * 3"));
		assertEquals(5, eval("10 - 2 - 3"));
		assertEquals(-3, eval("-5 + 2"));
		assertEquals(1, eval("7 % 3"));
		assertEquals(2, eval("6 / 3"));
		// 6 / 3 stays the Integer 2, but 7 / 2 is not whole, so the result is a BigDecimal with
		// sixteen decimal places.
		assertEquals(new BigDecimal("3.5000000000000000"), eval("7 / 2"));
		// A decimal operand keeps its scale: 2.5 * 4 gives 10.0, not 10.
		assertEquals(new BigDecimal("10.0"), eval("2.5 * 4"));
		// Adding a number to a string concatenates the two.
		assertEquals("abc5", eval("'abc' + 5"));
		// Backslash escapes work inside string literals: \' gives a quote and \t gives a tab.
		assertEquals("it's\t|", eval("'it\\'s' + '\\t|'"));
	}

	@Test
	public void comparisonsAndConditions() {
		assertEquals("yes", eval("if 1 = 1 then 'yes' else 'no'"));
		// String equality and contains both ignore case.
		assertEquals(true, eval("'abc' = 'ABC'"));
		assertEquals(true, eval("'Hello World' contains 'world'"));
		assertEquals(false, eval("'Hello' not ends with 'lo'"));
		assertEquals(false, eval("1 > 2 or not 3 = 3"));
		// Two nulls compare equal, and a value differs from null.
		assertEquals(true, eval("null = null"));
		assertEquals(true, eval("5 != null"));
		assertEquals(false, eval("5 <> 5"));
	}

	@Test
	public void conversionsAndDates() {
		assertEquals(43, eval("toInteger('42') + 1"));
		assertEquals(17, eval("nonLocaleStrToType(3, '17')"));
		assertEquals(new BigDecimal("4.50"), eval("toNumber('3.50') + 1"));
		// 2024 is a leap year, so 28 February plus two days is 1 March; GregorianCalendar months
		// count from 0, so 2 is March.
		GregorianCalendar date = (GregorianCalendar) eval("dateAdd('d', toDate('2024-02-28'), 2)");
		assertEquals(new GregorianCalendar(2024, 2, 1).getTimeInMillis(), date.getTimeInMillis());
		// The test expects 3 between mid-November and 1 February, which is the gap between the
		// month numbers even though fewer than three full months lie between the two days.
		assertEquals(0, new BigDecimal(3).compareTo(
				(BigDecimal) eval("dateDiff('m', toDate('2023-11-15'), toDate('2024-02-01'))")));
	}

	@Test
	public void dateAddLeavesThePathDateAlone() {
		GregorianCalendar due = new GregorianCalendar(2024, 0, 10);
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("due", due);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("order", order);
		assertEquals(2, ((BigDecimal) new CoreExpr().evaluate(null, context, null,
				"dateDiff('d', $order:due, dateAdd('d', $order:due, 2))")).intValue());
		assertEquals(new GregorianCalendar(2024, 0, 10).getTimeInMillis(), due.getTimeInMillis());
	}

	@Test
	public void pathsOverAMap() {
		assertEquals("big", eval("if $order:amount > 100 then 'big' else 'small'"));
		// "Open" equals 'open' and "ACME Corp" starts with 'acme' because both comparisons ignore
		// case.
		assertEquals(true, eval("$order:status = 'open' and $order:customer starts with 'acme'"));
		// A key that is missing from the map counts as unknown.
		assertEquals(true, eval("isUnknown($order:missing)"));
		assertEquals(true, eval("any($items, '$x', $x:price > 25)"));
		// Prices 20 and 30 meet the condition, so the count is 2.
		assertEquals(2, eval("countWhere($items, '$it', $it:price >= 20)"));
	}

	@Test
	public void badExpressionsGiveTheirErrors() {
		// Incomplete syntax and a wrong argument count fail while parsing; an unknown character
		// fails in the lexer; subtracting from a string fails only during evaluation.
		assertFails("1 +", "EXPR_PREPARED_FAILED", ParseException.class);
		assertFails("count(1, 2)", "EXPR_PREPARED_FAILED", ParseException.class);
		assertFails("1 ~ 2", "EXPR_PREPARED_FAILED", TokenMgrError.class);
		assertFails("'a' - 1", "EXPR_INVALID_EXPR", null);
	}
}
