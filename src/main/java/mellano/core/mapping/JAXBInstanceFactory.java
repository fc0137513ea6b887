/*
 * Creates instances by finding the ObjectFactory class in the requested class's package,
 * instantiating it once per package, and calling its newInstance(Class) method reflectively. The
 * factory object and its method are cached in a static concurrent map keyed by package name,
 * shared by all instances of this class.
 */
package mellano.core.mapping;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JAXBInstanceFactory implements InstanceFactory {

  /*
   * Caches the JAXB Object Factory for each package name
   */
  private static final Map objFactoryMap = new ConcurrentHashMap();

  @Override
  public Object create(Class cls) {
    try {
      String clsName = cls.getName();
      int lastDot = clsName.lastIndexOf('.');
      if (lastDot < 0)
        lastDot = 0;
      // For "a.b.Foo" the package is "a.b" and the factory class "a.b.ObjectFactory"; a class with
      // no dot gives an empty package and the bare name "ObjectFactory".
      String pkgName = clsName.substring(0, lastDot);

      // Get (and cache) the ObjectFactory class associated with the package
      JaxbObjectFactory factory = (JaxbObjectFactory)objFactoryMap.get(pkgName);
      if (factory == null) {
        Class objFactoryCls = Class.forName(pkgName.length() == 0 ? "ObjectFactory" : pkgName + ".ObjectFactory");
        factory = new JaxbObjectFactory(objFactoryCls);
        objFactoryMap.put(pkgName, factory);
      }

      // Call the newInstance(Class) method on the object factory.
      Object obj = factory.newInstance.invoke(factory.object, new Object[] {cls});

      return obj;
    } catch (Exception e) {
      // A missing factory class, an absent newInstance method, or an exception thrown inside it
      // all surface as this one runtime exception.
      throw new CoreRuntimeException(LStr.make("MAPPING_JAXB_CREATE_FAILED"), e);
    }
  }

  private static class JaxbObjectFactory {
    private final Object object;
    private final Method newInstance;

    private JaxbObjectFactory(Class cls) throws InstantiationException,
      IllegalAccessException, SecurityException, NoSuchMethodException {
      object = cls.newInstance();
      newInstance = cls.getMethod("newInstance", new Class[] {Class.class});
    }
  }
}
