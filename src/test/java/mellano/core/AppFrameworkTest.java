/*
 * Captures what AppFramework.main prints by swapping System.out for a UTF-8 buffer. It then checks
 * the printed key list and the lookups by display name, by key and by number.
 */
package mellano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * java mellano.core.AppFramework lists the frameworks' keys; valueOf finds a framework by
 * its display name from the bundle.
 */
public class AppFrameworkTest {

	@Test
	public void listsTheKeysAndFindsByDisplayName() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// System.out is restored in finally, so a failure inside main does not leave later output
		// going into the buffer.
		try {
			AppFramework.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		assertEquals("BILLING = BILLING" + nl + "CRM = CRM" + nl + "OMS = OMS" + nl + "SELFSERVICE = SELFSERVICE" + nl
				+ "ACM = ACM" + nl + "EPC = EPC" + nl + "SMS = SMS" + nl + "CRAMER = CRAMER" + nl
				+ "SIMULATOR = SIMULATOR" + nl + "UNKNOWN = UNKNOWN" + nl, printed.toString("UTF-8"));

		assertEquals("Billing", AppFramework.BILLING.toString());
		assertSame(AppFramework.BILLING, AppFramework.valueOf("Billing"));
		// AMSS is found both by its display name Self Service and by its key SELFSERVICE, so a
		// constant's name, key and display name can all differ.
		assertSame(AppFramework.AMSS, AppFramework.valueOf("Self Service"));
		assertSame(AppFramework.AMSS, AppFramework.valueOfKey("SELFSERVICE"));
		assertSame(AppFramework.UNKNOWN, AppFramework.valueOf(99));
	}
}
