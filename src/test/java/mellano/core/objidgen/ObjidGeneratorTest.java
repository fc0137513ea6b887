/*
 * Exercises ObjidGenerator against the id tables in BbbpDb: numeric and string ids for type 43,
 * ranges saved on destroy and reused by the next generator, and a site id in the high bits. Each
 * generator test first calls seed, so the expected numbers start from obj_num 1000. The last test
 * checks IdGen's unique ids.
 */
package mellano.core.objidgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import mellano.core.CoreIllegalStateException;
import mellano.core.bbbptracker.BbbpDb;

/**
 * Ids from the id tables through SimpleObjidDataSource, and unique ids.
 */
public class ObjidGeneratorTest {

	@Test
	public void numericAndStringIdsAndUnusedRangesTakenBack() throws Exception {
		seed(0);
		SimpleObjidDataSource source = new SimpleObjidDataSource(BbbpDb.connect());
		ObjidGenerator generator = ObjidGenerator.get(null, source);

		// 20 ids first, then the reserve of 80 and a new reserve of 320 behind it
		String[] ids = generator.next(null, "widget", 21);
		for (int i = 0; i < ids.length; i++)
			assertEquals(Long.toString(1001 + i), ids[i]);
		// The TABLE_ form of the type name draws from the same sequence as widget, so it gets 1022
		// right after 1021; obj_num then stands at 1000 + 20 + 80 + 320 = 1420.
		assertEquals("1022", generator.next(null, "TABLE_Widget"));
		assertEquals(Arrays.asList("1420"), BbbpDb.rows("select obj_num from adp_tbl_oid"));
		assertEquals(Arrays.asList("00000000(10000000)DB1~0000043", "10000000(10000000)DB1~0000043"),
				Arrays.asList(generator.getTableStringGuid(null, 43, 2)));

		generator.destroy(null);
		// Each saved row holds the last id already handed out and the count after it: 1022 with 78
		// covers 1023 to 1100, and 1100 with 320 covers 1101 to 1420.
		assertEquals(Arrays.asList("43|1022|78", "43|1100|320"),
				BbbpDb.rows("select * from adp_tbl_oid_unused order by min_obj"));
		try {
			generator.next(null, "widget");
			fail("a destroyed generator handed out an id");
		} catch (CoreIllegalStateException expected) {
		}
		// a new generator takes both saved ranges back before it reserves from adp_tbl_oid
		String id = ObjidGenerator.get(null, source).next(null, "widget");
		// Either saved range may be taken first, so the first id of each is accepted, and obj_num
		// must not move.
		assertTrue(id, id.equals("1023") || id.equals("1101"));
		assertEquals(Arrays.asList(), BbbpDb.rows("select * from adp_tbl_oid_unused"));
		assertEquals(Arrays.asList("1420"), BbbpDb.rows("select obj_num from adp_tbl_oid"));
	}

	@Test
	public void aSiteIdOf8GoesIntoTheHighBits() throws Exception {
		seed(8);
		ObjidGenerator generator = ObjidGenerator.get(null, new SimpleObjidDataSource(BbbpDb.connect()));

		// 8 << 28 is 2147483648, added to 1001, the first number after the seed's 1000.
		assertEquals(Long.toString((8L << 28) + 1001), generator.next(null, "widget"));
	}

	/** Empties the id tables and seeds one header with the given site id and type 43 at 1000. */
	private static void seed(int siteId) throws Exception {
		for (String table : new String[] { "adp_tbl_oid_unused", "adp_comment", "adp_tbl_oid", "adp_object", "adp_header" })
			BbbpDb.update("delete from " + table);
		BbbpDb.update("insert into adp_header (site_id, flags, database_id, generator_id) values (?, ?, ?, ?)", siteId, 0, "DB1", 0);
		BbbpDb.update("insert into adp_object (type_id, type_name, type_flags) values (?, ?, ?)", 43, "Widget", 2);
		BbbpDb.update("insert into adp_tbl_oid (type_id, obj_num) values (?, ?)", 43, 1000);
	}

	@Test
	public void uniqueIdsAreDistinct19Characters() {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 1000; i++) {
			String id = IdGen.uniqueId();
			// Each id must be 19 letters, digits, '_' or '-', and the set size at the end proves
			// all 1000 differ.
			assertTrue(id, id.matches("[A-Za-z0-9_-]{19}"));
			ids.add(id);
		}
		assertEquals(1000, ids.size());
	}
}
