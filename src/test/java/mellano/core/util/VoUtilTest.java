/*
 * Round-trips the Person value object through VoUtil: from a map of strings, nested maps and lists
 * into the object, back out to a map and to a JDOM element, and in again from each. The other
 * tests build an XSD and a sample XML document from Person, read the sample back, and parse a
 * schema written with its own prefix.
 */
package mellano.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mellano.core.vo.Person;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class VoUtilTest {

	@Test
	public void voToAndFromMapAndXml() {
		Map<String, Object> home = new HashMap<String, Object>();
		home.put("City", "Oslo");
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("Name", "Eve");
		// Age is given as the string "41" and must be set as the int 41; the Home map must become
		// an Address and the list a String array.
		in.put("Age", "41");
		in.put("Home", home);
		in.put("Tags", Arrays.asList("a", "b"));
		Person p = new Person();
		VoUtil.setInputs(null, p, in);
		assertEquals("Eve", p.getName());
		assertEquals(41, p.getAge());
		assertEquals("Oslo", p.getHome().getCity());
		assertArrayEquals(new String[] {"a", "b"}, p.getTags());

		// Output maps hold typed values, so Age comes out as 41, not "41", and Home as a nested
		// map.
		Map out = VoUtil.getOutputs(p);
		assertEquals("Eve", out.get("Name"));
		assertEquals(41, out.get("Age"));
		assertEquals("Oslo", ((Map) out.get("Home")).get("City"));
		Person fromMap = new Person();
		VoUtil.setInputs(null, fromMap, out);
		assertEquals(41, fromMap.getAge());
		assertEquals("Oslo", fromMap.getHome().getCity());
		assertArrayEquals(new String[] {"a", "b"}, fromMap.getTags());

		// a null field is written as an empty element, which does not read back as a date or number
		p.setBorn(new Date(0));
		// Born and Kids are set before the XML output so the round trip carries a date and an
		// Integer; Work stays null.
		p.setKids(2);
		Element xml = VoUtil.getOutputs("Person", p);
		assertEquals("Oslo", xml.getChild("Home").getChildText("City"));
		// Each array item becomes a Value child of its field's element.
		assertEquals(2, xml.getChild("Tags").getChildren("Value").size());
		Person fromXml = new Person();
		VoUtil.setInputs(null, fromXml, xml);
		assertEquals("Eve", fromXml.getName());
		assertEquals(41, fromXml.getAge());
		assertEquals("Oslo", fromXml.getHome().getCity());
		assertArrayEquals(new String[] {"a", "b"}, fromXml.getTags());
		assertEquals(new Date(0), fromXml.getBorn());
		assertEquals(Integer.valueOf(2), fromXml.getKids());
	}

	@Test
	public void xsdAndSampleXmlThatReadsBack() throws Exception {
		String xsd = VoUtil.getXsd(new Class[] {Person.class});
		// Integer fields are declared as xsd:integer and child objects by their class's full name.
		assertTrue(xsd, xsd.contains("<xsd:element name=\"Kids\" type=\"xsd:integer\""));
		assertTrue(xsd, xsd.contains("<xsd:element name=\"Home\" type=\"mellano.core.vo.Address\""));

		// The sample's values are fixed, so exact ones can be expected: Age 234511098, Kids its
		// negative and City_21 for Home's City.
		String sample = VoUtil.getXsdSample(Person.class, "Person", 0, true);
		Element xml = new SAXBuilder().build(new StringReader(sample)).getRootElement();
		Person p = new Person();
		VoUtil.setInputs(null, p, xml);
		assertEquals(234511098, p.getAge());
		assertEquals(Integer.valueOf(-234511098), p.getKids());
		assertEquals("City_21", p.getHome().getCity());
		assertEquals(2, p.getTags().length);
		// Born is compared through the same string conversion the setter uses instead of a fixed
		// date.
		assertEquals(ConvertType.convert(null, xml.getChildText("Born"), Date.class), p.getBorn());
	}

	@Test
	public void xsdDeclaresTheGivenPrefix() throws Exception {
		// The schema must parse with the prefix xs, and its root must be schema in the XML Schema
		// namespace, so the prefix has to be declared for the elements that use it.
		String xsd = VoUtil.getXsd(new Class[] {Person.class}, "xs");
		Element schema = new SAXBuilder().build(new StringReader(xsd)).getRootElement();
		assertEquals("http://www.w3.org/2001/XMLSchema", schema.getNamespaceURI());
		assertEquals("schema", schema.getName());
	}
}
