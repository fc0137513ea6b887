/*
 * Checks a bundle message with its parameters filled in. It then checks that building a
 * CoreException logs it through a root handler. Finally, sanitizeException must turn the cause
 * chain into plain RuntimeException and Exception instances whose messages start with the replaced
 * class name.
 */
package mellano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import mellano.core.logging.Logger;

/**
 * A message from the bundle with its parameters, and a CoreException with a cause that logs
 * itself and is sanitised to plain Java exceptions.
 */
public class CoreExceptionTest {

	@Test
	public void messagesAndASanitisedCause() {
		assertEquals("Could not connect to JDBC resource Main as user coretest. refused",
				LStr.make("DP_JDBC_CONNECTION_ERROR", "Main", "coretest", "refused").toString());

		final List<LogRecord> logged = new ArrayList<LogRecord>();
		// The handler is added before the exceptions are built, since construction is what logs;
		// it collects the records for the count and content checks.
		Logger.addRootHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		});
		CoreRuntimeException cause = new CoreRuntimeException(LStr.make("DP_CFG_RSRC_NOT_FOUND", "Main"),
				new IOException("disk full"));
		CoreException e = new CoreException(LStr.make("DP_ERROR", "$order:amount"), cause);

		// The constructed CoreException is the second and last record, so the exception built last
		// is logged last.
		assertEquals(2, logged.size());
		assertEquals("Exception thrown.", logged.get(1).getMessage());
		assertSame(e, logged.get(1).getThrown());
		assertEquals("Error in data path $order:amount.", e.getMessage());

		CoreException.sanitizeException(e, Locale.ENGLISH);
		assertEquals(RuntimeException.class, e.getCause().getClass());
		assertEquals("mellano.core.CoreRuntimeException: Resource Main not found in the configuration.",
				e.getCause().getMessage());
		assertEquals(Exception.class, e.getCause().getCause().getClass());
		assertEquals("java.io.IOException: disk full", e.getCause().getCause().getMessage());
	}
}
