/*
 * Exercises CoreDataPath reads and writes over named context objects that contexts() builds:
 * nested maps, a bean chain, an array of named items, an INamedCollection, a JDOM tree and an
 * HttpServletRequest proxy backed by a plain map. Most reads go through read(), which passes a
 * fresh session, no default context and CREATE_AS_NEEDED. assertFails rebuilds the expected error
 * text from the same key and parameters and compares it with the one thrown. Each test calls
 * contexts() again, so a write in one test cannot show up in another.
 */
package mellano.core.datapath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.junit.Test;

import mellano.core.CoreRuntimeException;
import mellano.core.GenericCoreSession;
import mellano.core.LStr;

/**
 * Datapaths over a caller's objects: each path form read, writes that create what is missing,
 * and the errors of bad paths.
 */
public class DataPathObjectsTest {

	/**
	 * Leaf bean of the $V:Address:City path; its getter serves reads and its setter serves writes.
	 */
	public static class Address {
		private String city;
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}

	/**
	 * The write test sets the address to null so that a write to $V:Address:City has to create an
	 * Address first.
	 */
	public static class Customer {
		private Address address;
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
	}

	/**
	 * Stored as an array under NV and looked up by name; the $NV:vO2 read shows that the name
	 * match ignores case.
	 */
	public static class Item implements NamedVo {
		private final String name;
		private final int value;
		public Item(String name, int value) { this.name = name; this.value = value; }
		public String getName() { return name; }
		public int getValue() { return value; }
	}

	/**
	 * The $NC:Account:Main path reaches this method; any name but "Main" gives null, which the
	 * engine reports as DP_NC_ELEM_NOT_FOUND.
	 */
	public static class Accounts implements INamedCollection {
		public Item getAccountByName(String name) { return "Main".equals(name) ? new Item(name, 42) : null; }
	}

	/**
	 * Keys "k.1" and "k:1" hold different values, so the tests can tell a quoted segment from one
	 * that is split at its dot or colon.
	 */
	private static Map<String, Object> contexts() {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("b", "B");
		a.put("k.1", "K");
		a.put("k:1", "colon");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("a", a);
		m.put("s", "S");
		Customer customer = new Customer();
		customer.setAddress(new Address());
		customer.getAddress().setCity("Lyon");
		// Gives the tree a root attribute, a text leaf and a RequestContext child that has both an
		// attribute and a child element.
		Element root = new Element("Root").setAttribute("rootattr", "R");
		root.addContent(new Element("Leaf").setText("L"));
		root.addContent(new Element("RequestContext").setAttribute("MessageType", "MT")
				.addContent(new Element("Sub").setText("S")));
		// Keyed by servlet method name plus ":" plus the first argument, which is how the proxy
		// below answers calls.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getParameter:orderId", "O-1");
		request.put("getAttribute:user", "ann");
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("M", m);
		ctx.put("V", customer);
		ctx.put("NV", new Item[] { new Item("Vo1", 1), new Item("Vo2", 2) });
		ctx.put("NC", new Accounts());
		ctx.put("X", root);
		// Every proxied call becomes a map lookup, for example getParameter("orderId") gives
		// "O-1"; a key that is not in the map gives null.
		ctx.put("HTTP", Proxy.newProxyInstance(DataPathObjectsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> request.get(method.getName() + ":" + args[0])));
		// Holds a path as text; "$$PTR" reads this string and then follows it to $M:s, giving "S".
		ctx.put("PTR", "$M:s");
		return ctx;
	}

	private static Object read(Map<String, Object> ctx, String path) {
		return CoreDataPath.readItem(new GenericCoreSession(), ctx, null, path, CoreDataPath.CREATE_AS_NEEDED);
	}

	/**
	 * fail() throws an AssertionError, not a CoreRuntimeException, so a path that reads without
	 * error escapes the catch and fails the test.
	 */
	private static void assertFails(Map<String, Object> ctx, String path, String key, Object... params) {
		try {
			read(ctx, path);
			fail(path);
		} catch (CoreRuntimeException e) {
			assertEquals(path, LStr.make(key, params).toString(), e.getLocalizableString().toString());
		}
	}

	@Test
	public void eachPathFormReadsItsValue() {
		Map<String, Object> ctx = contexts();
		assertEquals("B", read(ctx, "$M:a:b"));
		assertEquals("K", read(ctx, "$M:a:'k.1'"));
		// Both the quoted and the unquoted dotted key reach "k.1"; the colon key below needs
		// quotes because a colon separates segments.
		assertEquals("K", read(ctx, "$M:a:k.1"));
		assertEquals("colon", read(ctx, "$M:a:'k:1'"));
		// With a default context name of "M", a path without a leading $ is resolved against it,
		// even with a null session and no flags.
		assertEquals("B", CoreDataPath.readItem(null, ctx, "M", "a:b", 0));
		assertEquals("Lyon", read(ctx, "$V:Address:City"));
		GenericCoreSession session = new GenericCoreSession();
		session.setLocale(Locale.FRANCE);
		assertEquals(Locale.FRANCE, CoreDataPath.readItem(session, ctx, null, "$SESSION:Locale", 0));
		assertEquals(2, read(ctx, "$NV:Vo2:Value"));
		assertEquals(2, read(ctx, "$NV:vO2:Value"));
		assertEquals(42, read(ctx, "$NC:Account:Main:Value"));
		assertEquals("L", read(ctx, "$X:Leaf"));
		assertEquals("S", read(ctx, "$X:RequestContext:Sub"));
		// The !element suffix returns the Element itself rather than its text.
		assertSame(((Element) ctx.get("X")).getChild("RequestContext"), read(ctx, "$X:RequestContext!element"));
		assertEquals("MT", read(ctx, "$X:RequestContext@MessageType"));
		assertEquals("R", read(ctx, "$X@rootattr"));
		assertEquals("O-1", read(ctx, "$HTTP:orderId"));
		// The @user suffix reads a request attribute rather than a parameter, so the segment
		// before it is not used as a parameter name.
		assertEquals("ann", read(ctx, "$HTTP:x@user"));
		assertEquals("S", read(ctx, "$$PTR"));
		// A bare context name returns the stored object itself.
		assertSame(ctx.get("V"), read(ctx, "$V"));
	}

	@Test
	public void writesCreateWhatIsMissingAndReadBack() {
		Map<String, Object> ctx = contexts();
		// M has no "n" key, so the write must create the intermediate map before it can set x.
		CoreDataPath.writeItem(null, ctx, null, "$M:n:x", "new", CoreDataPath.CREATE_AS_NEEDED);
		assertEquals("new", read(ctx, "$M:n:x"));
		((Customer) ctx.get("V")).setAddress(null);
		CoreDataPath.writeItem(null, ctx, null, "$V:Address:City", "Paris", CoreDataPath.CREATE_AS_NEEDED);
		assertEquals("Paris", read(ctx, "$V:Address:City"));
		// A batch write with one flag and one error slot per path; $X:Count does not exist yet,
		// and the integer 7 is expected back as the text "7".
		CoreDataPath.writeItems(null, ctx, null, new String[] { "$X:RequestContext@MessageType", "$X:Count" },
				new Object[] { "MT2", 7 }, new int[] { 0, 0 }, new CoreRuntimeException[2]);
		assertEquals("MT2", read(ctx, "$X:RequestContext@MessageType"));
		assertEquals("7", read(ctx, "$X:Count"));
		try {
			// With flags 0 the request context refuses the write, and the error names
			// HttpServletRequest.
			CoreDataPath.writeItem(null, ctx, null, "$HTTP:orderId", "O-2", 0);
			fail();
		} catch (CoreRuntimeException e) {
			assertEquals(LStr.make("DP_WRITE_SUPPORT", "HttpServletRequest").toString(),
					e.getLocalizableString().toString());
		}
	}

	@Test
	public void badPathsGiveTheirErrors() {
		Map<String, Object> ctx = contexts();
		// A missing map key reads as null instead of raising an error.
		assertNull(read(ctx, "$M:a:nokey"));
		// A path without a $ and with no default context cannot be resolved.
		assertFails(ctx, "a:b", "DP_CONTEXT_NAME_NOT_FOUND", "a:b");
		assertFails(ctx, "$Nowhere:a", "DP_CONTEXT_OBJ_NULL", "Nowhere");
		try {
			read(ctx, "$M:a:'b'c");
			fail();
		} catch (CoreRuntimeException e) { // thrown out of the pass, so readItem wraps it
			assertEquals(LStr.make("DP_ERROR", "$M:a:'b'c").toString(), e.getLocalizableString().toString());
			assertEquals(LStr.make("DP_TOKEN_INVALID", "'b'c").toString(),
					((CoreRuntimeException) e.getCause()).getLocalizableString().toString());
		}
		assertFails(ctx, "$X:Nope", "DP_XML_INVALID_NODE", "Nope");
		assertFails(ctx, "$X:RequestContext@Nope", "DP_XML_INVALID_ATTR", "Nope");
		// For a collection lookup the error carries both the element type and the missing name.
		assertFails(ctx, "$NC:Account:Other:Value", "DP_NC_ELEM_NOT_FOUND", "Account", "Other");
		// a batch keeps each path's value or error in its own slot
		CoreRuntimeException[] errors = new CoreRuntimeException[3];
		// Path 1 fails and the two paths around it still yield values, so one bad path does not
		// stop the batch.
		Object[] values = CoreDataPath.readItems(null, ctx, null, new String[] { "$M:a:b", "$X:Nope", "$HTTP:orderId" },
				new int[] { 0, 0, 0 }, errors);
		assertEquals("B", values[0]);
		assertEquals(LStr.make("DP_XML_INVALID_NODE", "Nope").toString(), errors[1].getLocalizableString().toString());
		assertNull(errors[0]);
		assertEquals("O-1", values[2]);
	}
}
