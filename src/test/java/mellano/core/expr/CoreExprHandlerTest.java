/*
 * Installs one proxy IExprHandler for the whole class and records the latest arguments of every
 * handler call by method name. The tests prepare and evaluate expressions and then inspect those
 * recorded arguments, or the log output, to see what the engine passed to the handler and what it
 * did with the handler's answers.
 */
package mellano.core.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

import mellano.core.CoreRuntimeException;
import mellano.core.GenericCoreSession;

/**
 * A caller's IExprHandler installed with CoreExpr.addExprHandler: what the engine hands it and
 * the trace it configures.
 */
public class CoreExprHandlerTest {

	/**
	 * Keeps only the most recent arguments for each method name, so each assertion reads the call
	 * made by the step just before it.
	 */
	private static final Map<String, Object[]> calls = new HashMap<String, Object[]>();

	@BeforeClass
	public static void installHandler() {
		// The handler is installed once, in a static setup, and every test in the class runs with
		// it.
		CoreExpr.addExprHandler((IExprHandler) Proxy.newProxyInstance(IExprHandler.class.getClassLoader(),
				new Class<?>[] { IExprHandler.class }, (proxy, method, args) -> {
					calls.put(method.getName(), args);
					switch (method.getName()) {
					case "getEnvConfigItem": // trace options: evaluation
						// Only the ExprTraceOptions item is answered, with "Eval"; every other
						// item gets back the default passed as args[2].
						return "ExprTraceOptions".equals(args[1]) ? "Eval" : args[2];
					case "getNamedExprObj":
						// Defines the named expression dom.three as 1 + 2, which "?dom.three"
						// refers to below.
						return new CoreNamedExpr[] { new CoreNamedExpr("dom", "three", "", "1 + 2", 0) };
					case "createClarifyObjectArray":
						// Returns an empty array of the requested length; convertToClarifyType
						// below hands values back unchanged.
						return new Object[(Integer) args[0]];
					case "convertToClarifyType":
						return args[2];
					case "isExprCacheEnabled":
						return true;
					default:
						// Any other method that returns boolean answers false, and the rest answer
						// null.
						return method.getReturnType() == boolean.class ? (Object) false : null;
					}
				}));
	}

	@Test
	public void handlerReceivesPreparedExpressionsAndArrays() {
		GenericCoreSession session = new GenericCoreSession();
		new CoreExpr().prepare(session, null, "$order:amount > 1");
		Object[] put = calls.get("putPreparedExpression");
		assertEquals(true, put[3]); // preEvaluatePaths
		assertEquals(false, put[4]); // hasNamedExpr
		// The path map is keyed by the path text as written in the expression.
		assertTrue(((Map<?, ?>) put[6]).containsKey("$order:amount"));

		new CoreExpr().prepare(session, null, "?dom.three");
		put = calls.get("putPreparedExpression");
		assertTrue(((Map<?, ?>) put[7]).get("dom.three") instanceof CoreNamedExpr); // subExprMap
		assertTrue(((Map<?, ?>) put[8]).get("dom.three") instanceof Map); // defParamMap

		Object[] values = new Object[1];
		// Evaluating the named reference in a batch gives 3, and the recorded call now reports
		// that the expression has a named expression.
		new CoreExpr().evaluate(session, null, null, new String[] { "?dom.three" },
				new CoreRuntimeException[1], values);
		assertEquals(3, values[0]);
		put = calls.get("putPreparedExpression");
		assertEquals(true, put[4]);
		assertTrue(((Map<?, ?>) put[7]).get("dom.three") instanceof CoreNamedExpr);

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("amounts", new Object[] { 5, 7 });
		assertArrayEquals(new Object[] { 5, 7 },
				(Object[]) new CoreExpr().evaluate(session, context, null, "toMoney($amounts)"));
		assertArrayEquals(new Object[] { 2, ExprType.TypeMoney }, calls.get("createClarifyObjectArray"));
	}

	@Test
	public void traceConfiguredThroughTheHandlerIsLogged() {
		final List<String> logged = new ArrayList<String>();
		// Collects every logged message; the "Eval" trace option from the handler makes the engine
		// log the expression and its typed result.
		mellano.core.logging.Logger.addRootHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		new CoreExpr().evaluate(new GenericCoreSession(), null, null, "6 * 7");
		assertTrue(logged.toString(), logged.toString().contains("Expression: 6 * 7"));
		assertTrue(logged.toString(), logged.toString().contains("RESULT: <java.lang.Integer> = 42"));
	}
}
