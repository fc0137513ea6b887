/*
 * Drives CoreExpr the way a caller does: one expression prepared and then evaluated against
 * different contexts, batches in which one bad expression does not spoil the others, validation
 * against a context, an XML round trip and evaluation notifications. Every context comes from
 * context(), which builds an order amount and a list of priced items.
 */
package mellano.core.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

/**
 * Prepared and batch evaluation, validation, XML and notifications, as a caller uses them.
 */
public class CoreExprCallerTest {

	/** {order: {amount}, items: [{price}, ...]} */
	private static Map<String, Object> context(int amount, int... prices) {
		// For example, context(150, 30) gives order.amount 150 and one item whose price is 30.
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("amount", amount);
		Object[] items = new Object[prices.length];
		for (int i = 0; i < prices.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("price", prices[i]);
			items[i] = item;
		}
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("order", order);
		context.put("items", items);
		return context;
	}

	@Test
	public void preparedOnceEvaluatedAgainstTwoContexts() {
		CoreExpr expr = new CoreExpr();
		// Prepared once here; each evaluate(session, context) call below reuses the prepared form
		// with a new context.
		expr.prepare(null, null, "any($items, '$x', $x:price > 25) and $order:amount > 100");
		assertEquals(true, expr.evaluate(null, context(150, 30)));
		assertTrue(expr.booleanValue());
		// the element values of the first context must not be reused
		assertEquals(false, expr.evaluate(null, context(150, 10)));
		assertFalse(expr.booleanValue());
		assertFalse(expr.isUnknown());
	}

	@Test
	public void batchKeepsGoodResultsBesideABadExpression() {
		CoreExpr expr = new CoreExpr();
		// The middle expression is incomplete and cannot be prepared.
		String[] exprs = { "any($items, '$x', $x:price > 25)", "1 +", "$order:amount + 1" };
		for (int amount : new int[] { 150, 50 }) {
			CoreRuntimeException[] status = new CoreRuntimeException[3];
			Object[] values = new Object[3];
			// Evaluation returns false because one expression fails. Prices are amount/5, so
			// amount 150 gives price 30 (above 25, true) and amount 50 gives price 10 (false),
			// which is why values[0] equals amount > 100.
			assertFalse(expr.evaluate(null, context(amount, amount / 5), null, exprs, status, values));
			assertEquals(amount > 100, values[0]);
			assertEquals(amount + 1, values[2]);
			assertNull(status[0]);
			assertNull(status[2]);
			assertEquals(LStr.make("EXPR_PREPARED_FAILED", "1 +").toString(),
					status[1].getLocalizableString().toString());
		}
	}

	@Test
	public void batchRecordsALexicalError() {
		CoreRuntimeException[] status = new CoreRuntimeException[3];
		Object[] values = new Object[3];
		// An unterminated string literal is also reported as EXPR_PREPARED_FAILED, and the
		// expressions before and after it still get their values.
		assertFalse(new CoreExpr().evaluate(null, context(150), null,
				new String[] { "1 + 1", "'abc", "$order:amount + 1" }, status, values));
		assertEquals(2, values[0]);
		assertEquals(151, values[2]);
		assertEquals(LStr.make("EXPR_PREPARED_FAILED", "'abc").toString(),
				status[1].getLocalizableString().toString());
	}

	@Test
	public void likeMatchesItsPattern() {
		CoreExpr expr = new CoreExpr();
		// In like, "_" matches one character and "%" matches any run, and the match ignores case;
		// a pattern without "%" must match the whole text.
		assertEquals(true, expr.evaluate(null, null, null, "'ACME Corp' like 'ac_e%'"));
		assertEquals(false, expr.evaluate(null, null, null, "'ACME Corp' like 'acme'"));
		// "." is a literal character in a like pattern, not a wildcard, so 'A.ME' does not match
		// 'ACME'.
		assertEquals(false, expr.evaluate(null, null, null, "'ACME' like 'A.ME'"));
	}

	@Test
	public void validateChecksPathsAgainstTheContext() {
		CoreExpr expr = new CoreExpr();
		expr.validate(null, context(150), null, "$order:amount > 100");
		// validate leaves the expression prepared, so evaluate with only a context can run it
		// afterwards.
		assertEquals(true, expr.evaluate(null, context(150)));
		try {
			// "$order.amount" does not resolve against the context because the path separator is
			// ":".
			expr.validate(null, context(150), null, "$order.amount > 100");
			fail();
		} catch (CoreRuntimeException e) {
			assertEquals(LStr.make("EXPR_VALIDATE_FAILED", "$order.amount > 100").toString(),
					e.getLocalizableString().toString());
		}
	}

	@Test
	public void toXmlThenFromXmlGivesTheExpressionBack() throws Exception {
		CoreExpr expr = new CoreExpr();
		expr.prepare(null, null, "if $order:amount > 100 then 'big' else 'small'");
		// The text that comes back is normalised: the if condition gains parentheses.
		assertEquals("if ($order:amount > 100) then 'big' else 'small'", CoreExpr.fromXml(expr.toXml(null)));
	}

	@Test
	public void notificationsTellWhyAnExpressionWasFalse() {
		CoreExpr expr = new CoreExpr();
		expr.setEvalExprNotification(CoreExpr.EVAL_NOTIFY_ALL);
		assertEquals(false, expr.evaluate(null, context(50, 10), null,
				"$order:amount > 100 or any($items, '$x', $x:price > 25)"));
		ExprEvalNotification[] notifications = expr.getEvalNotifications();
		assertEquals(2, notifications.length);
		assertTrue(notifications[0].isExpr());
		assertFalse(notifications[0].getExprValue());
		assertTrue(notifications[1].isAny());
		assertEquals("($x:price > 25)", notifications[1].getAnyEveryRule());
	}

	@Test
	public void notificationsAllowANonBooleanResult() {
		CoreExpr expr = new CoreExpr();
		expr.setEvalExprNotification(CoreExpr.EVAL_NOTIFY_ALL);
		// With notifications on, a non-boolean result still comes back, here the count of two
		// items.
		assertEquals(2, expr.evaluate(null, context(50, 10, 20), null, "count($items)"));
		// A missing path is unknown, so the if yields null rather than true or false.
		assertNull(expr.evaluate(null, context(50), null, "if $order:missing then true else false"));
	}
}
