/*
 * Checks that JAXBInstanceFactory builds each object through the ObjectFactory of the object's
 * package, gives a new object on each call, and wraps a failed lookup in CoreRuntimeException with
 * ClassNotFoundException as its cause.
 */
package mellano.core.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import mellano.core.CoreRuntimeException;
import mellano.core.mapping.jaxb.ObjectFactory;

import org.junit.Test;

public class JAXBInstanceFactoryTest {

	@Test
	public void createsThroughThePackagesObjectFactory() {
		InstanceFactory factory = new JAXBInstanceFactory();
		Object a = factory.create(ObjectFactory.Item.class);
		assertEquals(ObjectFactory.Item.class, a.getClass());
		assertNotSame(a, factory.create(ObjectFactory.Item.class));
		// ObjectFactory.created is static, so this count of 1 holds only if nothing else in the
		// same JVM made an ObjectFactory before this test.
		assertEquals("the package's ObjectFactory is made once", 1, ObjectFactory.created);
		try {
			factory.create(JAXBInstanceFactoryTest.class);
			fail();
		} catch (CoreRuntimeException e) {
			assertEquals("Could not create the JAXB object.", e.getMessage());
			assertEquals(ClassNotFoundException.class, e.getCause().getClass());
		}
	}
}
