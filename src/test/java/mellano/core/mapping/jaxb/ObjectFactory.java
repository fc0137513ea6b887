package mellano.core.mapping.jaxb;

/** A JAXB 1 style object factory for the classes of this package (here, its nested Item). */
public class ObjectFactory {
	public static int created;

	public static class Item {
	}

	public ObjectFactory() {
		created++;
	}

	public Object newInstance(Class<?> cls) throws Exception {
		return cls.getDeclaredConstructor().newInstance();
	}
}
