/*
 * Covers VoBase through Person and Address: dirty marks per field, deep clone, copyData, Java
 * serialisation, copying only the fields a target holds, and merging, plus PrimitiveArray clone,
 * VoMetaData lookup and serialisation, and Money equality. person() builds the shared fixture, in
 * which Home and Work are one Address object and Balance is a Money stored by name with no getter
 * on Person.
 */
package mellano.core.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import mellano.core.Money;
import mellano.core.PrimitiveArray;

import org.junit.Test;

public class VoBaseTest {

	/** Di, 41, living and working at one shared address in Rome, with a balance kept by name. */
	private static Person person() {
		Address rome = new Address();
		rome.setCity("Rome");
		Person p = new Person();
		p.setName("Di");
		p.setAge(41);
		p.setHome(rome);
		p.setWork(rome);
		p.setTags(new String[] {"a", "b"});
		p.setValue_("Balance", new Money("12.50", "USD"));
		return p;
	}

	@Test
	public void dirtyFieldsDeepCopiesAndSerialisation() throws Exception {
		Person p = person();
		// Setting a field through its setter marks it dirty; Kids was never set, so it stays
		// clean.
		assertTrue(p.checkFieldDirty("Name"));
		assertFalse(p.checkFieldDirty("Kids"));
		// After markAllFieldsClean only fields set later count as dirty, here just Age.
		p.markAllFieldsClean();
		assertFalse(p.checkAnyFieldDirty());
		p.setAge(42);
		assertTrue(p.checkFieldDirty("Age"));
		assertFalse(p.checkFieldDirty("Name"));

		// clone is deep, and the shared child stays shared in the clone
		Person c = (Person) p.clone();
		// Equal with the same hash although Home is another object, so equality follows field
		// values, not identity.
		assertEquals(p, c);
		assertEquals(p.hashCode(), c.hashCode());
		assertNotSame(p.getHome(), c.getHome());
		// The clone keeps the sharing: one Address copy serves Home and Work, so a city changed
		// through Home shows through Work but not in the original.
		assertSame(c.getHome(), c.getWork());
		assertTrue(c.checkFieldDirty("Age"));
		c.getHome().setCity("Oslo");
		assertEquals("Oslo", c.getWork().getCity());
		assertEquals("Rome", p.getHome().getCity());
		// Equality reaches into children: a different city makes the whole person unequal.
		assertNotEquals(p, c);
		// Arrays are copied too, so writing into the clone's Tags leaves the original's.
		c.getTags()[1] = "z";
		assertEquals("b", p.getTags()[1]);

		// copyData copies simple and CopyData values and the dirty marks
		Person copy = (Person) p.copyData();
		assertEquals(p, copy);
		assertTrue(copy.checkFieldDirty("Age"));
		assertFalse(copy.checkFieldDirty("Name"));
		// Money is copied into a new object rather than shared.
		assertNotSame(p.getValue_("Balance"), copy.getValue_("Balance"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(p);
		out.close();
		// Reading back must keep the shared Address and the dirty marks, not just the values.
		Person read = (Person) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(p, read);
		assertEquals(p.hashCode(), read.hashCode());
		assertSame(read.getHome(), read.getWork());
		assertTrue(read.checkFieldDirty("Age"));
		assertFalse(read.checkFieldDirty("Name"));
	}

	@Test
	public void copyOnlyFieldsInTargetCopiesTheTargetsFieldsEvenWithoutDirtyTracking() {
		Person target = new Person();
		// With VOBASE_noDirtyBit the target records no dirty fields, yet copyOnlyFieldsInTarget_
		// still copies Name, which the target holds; Home was never set in the target and stays
		// null.
		target.setFlags_(VoBase.VOBASE_noDirtyBit);
		target.setName("Eve");
		person().copyOnlyFieldsInTarget_(target, false);
		assertEquals("Di", target.getName());
		assertNull(target.getHome());
		assertFalse(target.checkAnyFieldDirty());

		Person tracked = new Person();
		tracked.setName("Eve");
		tracked.setAge(7);
		tracked.markAllFieldsClean();
		Person source = person();
		source.markFieldClean("Age");
		// With true, only dirty source fields are expected to be copied: Age was marked clean in
		// the source and keeps 7, while Name arrives and is marked dirty in the target.
		source.copyOnlyFieldsInTarget_(tracked, true);
		assertEquals("Di", tracked.getName());
		assertEquals(7, tracked.getAge());
		assertTrue(tracked.checkFieldDirty("Name"));
		assertFalse(tracked.checkFieldDirty("Age"));
	}

	@Test
	public void cloneKeepsPlainValuesAndCleanCopiesLeaveNothingDirty() {
		Person p = person();
		StringBuilder note = new StringBuilder("note");
		p.setValue_("Note", note);
		// A StringBuilder stored by name is not copied: the clone holds the same object.
		assertSame(note, ((Person) p.clone()).getValue_("Note"));

		p.markAllFieldsClean();
		Person merged = new Person();
		// From an all-clean source neither mergeData_ nor copyOnlyFieldsInTarget_ with false
		// leaves a field dirty in its target, even though Name still changes.
		p.mergeData_(merged, false);
		assertFalse(merged.checkAnyFieldDirty());
		Person copied = new Person();
		copied.setName("Eve");
		copied.markAllFieldsClean();
		p.copyOnlyFieldsInTarget_(copied, false);
		assertEquals("Di", copied.getName());
		assertFalse(copied.checkAnyFieldDirty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void primitiveArrayCloneIsAWrapperOfItsOwn() {
		PrimitiveArray<int[]> a = new PrimitiveArray<int[]>();
		a.setValue(new int[] {1, 2});
		// The clone must be a separate wrapper, so giving it a new array leaves the original's two
		// elements.
		PrimitiveArray<int[]> c = (PrimitiveArray<int[]>) a.clone();
		c.setValue(new int[] {3});
		assertEquals(2, a.getValue().length);
	}

	@Test
	public void metaDataKeepsItsCharsetThroughSerialisationAndLooksUpNewFields() throws Exception {
		VoFieldDef age = new VoFieldDef();
		age.setName("Age");
		VoMetaData md = new VoMetaData();
		// Before setFields there is no definition to find; after it, lookup by name returns the
		// same VoFieldDef object.
		assertNull(md.getVoFieldDef("Age"));
		md.setFields(new VoFieldDef[] {age});
		assertSame(age, md.getVoFieldDef("Age"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new VoMetaData("Person", null, null, "PERSON", VoMetaData.TABLE_METADATA, "", "", "UTF-8"));
		out.close();
		VoMetaData read = (VoMetaData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The charset name UTF-8 and the table name PERSON must both survive Java serialisation.
		assertEquals("UTF-8", read.getCharSetName());
		assertEquals("PERSON", read.getTableName());
	}

	@Test
	public void moneyEqualityAndHashFollowValueScaleAndCurrency() {
		Money m = new Money("12.50", "USD");
		// Money from a string and from a BigDecimal are equal when value and currency match, but
		// 12.5 differs from 12.50 because the scale counts, as in BigDecimal.equals.
		assertEquals(m, new Money(new BigDecimal("12.50"), "USD"));
		assertEquals(m.hashCode(), new Money(new BigDecimal("12.50"), "USD").hashCode());
		assertNotEquals(m, new Money("12.5", "USD"));
		assertNotEquals(m, new Money("12.50", "EUR"));
		assertEquals(m, m.clone());
		assertEquals(m, m.copyData());
	}
}
