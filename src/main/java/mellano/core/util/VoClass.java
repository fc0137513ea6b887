package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;

import com.mellano.datatypes.IReferenceValueType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
   This class provides transparent access to Vo (Value Object) fields. It will find
   Java bean getX() setX() methods valid for EJB calls and Vo calls.
 */
public class VoClass
	{
	// Cache setter and getter maps to speed up finds.
	private final Class m_Class; //class that this instance represents accessor methods for
	private final TreeMap m_GetterMap;
	private final TreeMap m_SetterMap;
	private final TreeMap m_LenientSetterMap;
	// Cache of VoClass instances, indexed by the hash code of the class.
	// A slot is replaced when a different class maps to it.
	private static VoClass[] g_Cached = new VoClass[1003]; // use ~1000

	// a list of field names that should be hidden = not included in the
	// getter,setter list.
	// Keys have the form "className:fieldName".
	private static Hashtable g_HideGetterMap = new Hashtable();
	private static Hashtable g_HideSetterMap = new Hashtable();

	/**
	   Constructs a VoClass object for a Java class. (PRIVATE)
	   @param cls a Java class.
	 */
	private VoClass(Class cls)
		{
		m_Class = cls;
		m_GetterMap = new TreeMap();
		m_SetterMap = new TreeMap();
		m_LenientSetterMap = new TreeMap();
		// Each build gets a fresh errMap, so hidden or conflicting names do not carry over between
		// classes.
		buildGetSetMap(m_Class, m_GetterMap, m_SetterMap, m_LenientSetterMap, new HashMap());
		}

	/**
	   Adds fields to hide from the getter and setter lists.
	   Each entry has the form "className:fieldName". Null and empty entries are ignored.
	 */
	public static void addHideFieldList(String[] getters, String[] setters)
		{
		// The hide lists are read only while a VoClass is built. Classes already cached by
		// findVoClass keep their maps, so entries must be added before a class is first looked up.
		// Either array may be null.
		addHideFields(g_HideGetterMap, getters);
		addHideFields(g_HideSetterMap, setters);
		}

	/**
	   Dynamically creates Java object via constructor with parameters
	   @param className The class name
	   @param paramVals an array of values to pass to the constructor
	   @param paramTypes an array of parameter types to help find the the argument-matching constructor
	   @return the dynamically created object
	   @see #newInstance(Class, Object[], Class[])
	 */
	public static Object newInstance(String className, Object[] paramVals, Class[] paramTypes)
		{
		try
			{
			Class cls = Class.forName(className);
			return newInstance(cls, paramVals, paramTypes);
			}
		catch (Throwable t)
			{
			// A failure in the inner call is already a CoreRuntimeException and gets wrapped a
			// second time. A missing class is also reported as a missing constructor.
			throw new CoreRuntimeException(LStr.make("CORE_VO_CONSTRUCTORNOTFOUND", className,
				getMethodSignature(className, paramTypes)), t);
			}
		}

	/**
	   Create Java object with default constructor.
       This should only be used as a last resort because some
       Java objects require constructors with arguments.
	   @param className the Java object's full name, along
     with the package name.
	 */
	public static Object newInstance(String className)
		{
		Class cls;
		try
			{
			cls = Class.forName(className);
			}
		catch (Throwable t)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_CLASSNOTFOUND", className), t);
			}
		return newInstance(cls);
		}

	/**
	   Invokes contructor with given arguments. This should only be used if
	   the Java object does not have any null constructors as use
	   of null constructors when they aren't present could cause some unexpected Java exception
	   to happen. When using this method because a valid constructor is not present,
	   make sure the argument passed into paramTypes is correct.
	   @param cls the class that the object is created from
	   @param paramVals an object array which will be passed into the parameters
	   @param paramTypes an array of parameter types that are used to find the constructor match
	 */
	public static Object newInstance(Class cls, Object[] paramVals, Class[] paramTypes)
		{
		Object newInstance = null;
		try
			{
			Constructor cons = cls.getConstructor(paramTypes);
			newInstance = cons.newInstance(paramVals);
			}
		catch (Throwable t)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_CONSTRUCTORNOTFOUND",
				cls.getName(), getMethodSignature(cls.getName(), paramTypes)), t);
			}
		return newInstance;
		}

	/**
	   Invokes contructor with no arguments. If the constructors's parameter list does
	   not match the caught exception will be generated
	   @param cls the class that the object is created from
	 */
	public static Object newInstance(Class cls)
		{
		Object newInstance = null;
		try
			{
			if (cls.getConstructors().length != 0)
				{
				// A null type array asks for the public no-argument constructor. With no public
				// constructors at all, Class.newInstance is tried instead. Any failure is reported
				// as a missing default constructor.
				Constructor cons = cls.getConstructor((Class[]) null);
				newInstance = cons.newInstance((Object[]) null);
				}
			else
				{
				newInstance = cls.newInstance();
				}
			}
		catch (Throwable t)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_NODEFCONSTRUCTOR", cls.getName()),
				t);
			}
		return newInstance;
		}

	/**
	   Retrieves a list of all getter/setter methods for this VO class. The returned array
	   provides pairs of information: field name, field class
	   so array of [ "ZZZ", "aaa.bbb.CCC", "SSS", "a.b.C"] contains info about two fields.
	   @param bSet either returns list of setters or list of getters
	 */
	public Object[] getFieldInfo(boolean bSet)
		{
		Set entries = (bSet ? m_SetterMap.entrySet() : m_GetterMap.entrySet());
		Object[] retOb = new Object[entries.size() * 2];
		Iterator itr = entries.iterator();
		int i = 0;
		while (itr.hasNext())
			{
			Map.Entry entry = (Map.Entry) itr.next();
			retOb[i++] = entry.getKey();
			Method meth = (Method) entry.getValue();
			// Values are Class objects, and a setter gives its single parameter type. TreeMap
			// order sorts entries by field name, e.g. ["Age", int.class, "Name", String.class].
			retOb[i++] = (bSet) ? meth.getParameterTypes()[0] : meth.getReturnType();
			} // while
		return retOb;
		}

	/**
	   Retrieves the list of all non-static getter/setter methods for this VO class
   	 The returned array provides pairs of information (field name + field class).
     Thus array of [ "ZZZ", "aaa.bbb.CCC", "SSS", "a.b.C"] contains info about two fields.
     @param bSet either returns list of setters or list of getters
	 */
	public Object[] getNonStaticFieldInfo(boolean bSet)
		{
		Set entries = (bSet ? m_SetterMap.entrySet() : m_GetterMap.entrySet());
        List retList = new ArrayList(entries.size() * 2);
		Iterator itr = entries.iterator();
		int i = 0;
		while (itr.hasNext())
			{
			Map.Entry entry = (Map.Entry) itr.next();
			Method meth = (Method) entry.getValue();
            // Static accessors stay in the maps, so they are filtered only here.
            if (Modifier.isStatic(meth.getModifiers()))
                continue;

            retList.add(entry.getKey());
            retList.add((bSet) ? meth.getParameterTypes()[0] : meth.getReturnType());
			} // while
		return retList.toArray();
		}


	/**
	   Is the given getter available?
	   @param name field name: getXXX() setXXX() methods ==> "XXX"
	   @return true if this getter is available for this Vo object
	 */
	public boolean findGetter(String name)
		{
		return m_GetterMap.containsKey(name);
		}

	/**
	   Is this the name of a setter?
	   Is the given setter available?
	   @param name field name: getXXX() setXXX() methods ==> "XXX"
	   @return true if this setter is available for this Vo object
	 */
	public boolean findSetter(String name)
		{
		return m_SetterMap.containsKey(name);
		}

	/**
	   Retrieves the Java class type of a getter/setter method (based on entry name from cache)
	   @param name field name: getXXX() setXXX() methods ==> "XXX"
	   @param bSet is this a setter method?
	   @return the Java Class of the field
	 */
	public Class getParamType(String name, boolean bSet)
		{
		// An unknown name gives null instead of an exception.
		Method meth = (Method) ((bSet) ? m_SetterMap.get(name) : m_GetterMap.get(name));

		if (meth == null)
			{
			return null;
			}

		// return for either setter or getter, so when processing
		// the bSet is the key to know the side of the VO (get or set)

		// For setters it will return type of the parameter they accept
		// and for getters the return type of the getter.
		return ((bSet) ? (meth.getParameterTypes())[0] : meth.getReturnType());
		}

	/**
	   Invokes the appropriate setter for the field.
	   @param session The session that uses the method
	   @param src The source to do the operation on
	   @param name The field name
	   @param val The new value of the field
	 */
	public void invokeSetter(CoreSession session, Object src, String name, Object val)
		{
		Method meth = (Method) m_SetterMap.get(name);

		if (meth == null)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_SETTERNOTFOUND", m_Class.toString(),
				name));
			}
		invokeMethod(session, src, meth, new Object[]
			{	val
		});
		}

	/**
	 * Invokes the appropriate setter for the field, first without running through "ConvertType.convert()".
	 * If the argument does not match, the call is retried with conversion.
	 *
	 * @param src The source to do the operation on
	 * @param name The field name
	 * @param val The new value of the field
	 */
	public void invokeSetter (Object src, String name, Object val)
		{
		Method meth = (Method) m_SetterMap.get(name);

		if (meth == null)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_SETTERNOTFOUND", m_Class.toString(),
				name));
			}
		// The value is passed unchanged first and converted only if the call rejects it.
		invokeMethod(src, meth, new Object[]{ val }, true);
		}

	
	
	/**
	   Invokes the appropriate setter for the field. If not found then proceeds to call
     lenient setter.
	   @param session the user session
	   @param src The source to do the operation on
	   @param name The field name
	   @param val The new value of the field
	 */
	public void invokeLenientSetter(CoreSession session, Object src, String name, Object val)
		{
		Method meth = (Method) m_SetterMap.get(name);
		if (meth == null)
			{
			// The strict setter wins when both maps hold the name.
			meth = (Method) m_LenientSetterMap.get(name);
			if (meth == null)
				{
				throw new CoreRuntimeException(LStr.make("CORE_VO_SETTERNOTFOUND", m_Class.toString(), name));
				}
			}	
		invokeMethod(session, src, meth, new Object[]{ val });
		}

	/**
	   Invokes the appropriate getter for the field.
	   @param src The source to do the operation on
	   @param name The field name
     @return The return value of the getter method
	 */
	public Object invokeGetter(Object src, String name)
		{
		Method meth = (Method) m_GetterMap.get(name);

		if (meth == null)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_GETTERNOTFOUND", m_Class.toString(),
				name));
			}

		return invokeMethod(null, src, meth, null);
		}

	/**
	   Invokes an arbitrary public method of an object
	   @param methodName the actual java method name such as "checkCredentials"

	*/
	public static Object invoke(CoreSession session, Object src, String methodName, Object[] params)
		{
		if (src == null)
			{
			throw new NullPointerException();
			}
      Class[] outParams = null;
      if (params != null && params.length > 0)
      	{
      	outParams = new Class[params.length];
      	// A null argument gives a null type, shown as "null" in the error signature.
      	for (int i=0; i<params.length; i++)
      		outParams[i] = params[i] == null ? null : params[i].getClass();
      	}
      // Find the method that best fits the set of arguments.
    	Method meth = findMethod(src.getClass(), methodName, outParams);
    	if (meth == null)
        {
    		throw new CoreRuntimeException(LStr.make("CORE_VO_METHODNOTFOUND", src.getClass().getName(),
    			getMethodSignature(methodName, outParams)));
        }
		return invokeMethod(session, src, meth, params);
		}


	///////////////////////////////////////////////////////////////////////
	/**
     Gets an arbitrary method corresponding to the specified class. Method will be public
	   @param cls The java class of the query
	   @param methodName the name of the java method
	 */
	public static Method findMethod(Class cls, String methodName, Class[] params)
		{
		Method meth = null;
		int ConvertSafety = 0;
		// The exact signature is tried first. Any failure, including no such method, falls through
		// to the scored scan.
		try { meth = cls.getMethod(methodName, params); } catch (Exception ign) {}
		if (meth != null)
			return meth;
		if (params == null)
			params = new Class[0];
		Method[] methArr = cls.getMethods();
		for (int i=0; i<methArr.length; i++)
			{
			Method m = methArr[i];
			if (m.getName().compareTo(methodName) == 0 &&
				m.getParameterTypes().length == params.length)
				{
				Class[] methTypes = m.getParameterTypes();
				int k=0,j;
				for (j=0; j<params.length; j++)
					{
                    // A score of 0 means the argument cannot be converted, and the candidate is
                    // dropped. Otherwise scores add up, and a lower total is a better fit.
                    int safety = ConvertType.canConvert(params[j], methTypes[j]);
                    if (safety == 0)
                    	break;

                    k += safety;
                    // Once the running total reaches the best total so far, this candidate cannot
                    // win. The argument scan stops with j below params.length, which rejects the
                    // candidate below.
                    if (k >= ConvertSafety && meth != null)
					  break;
					}
				if (j >= params.length)
					{
					meth = m;
                    ConvertSafety = k;
                    // A total of at most 100 per argument counts as exact and ends the search at
                    // once. For example, two arguments scoring 100 each give 200 <= 200. Otherwise
                    // the lowest-scoring candidate so far is kept and the scan goes on. With no
                    // arguments, the first method of that name is returned.
                    if (k <= j * 100) // exact match
					  return meth;
					}
				}
			}

        return meth;
		}

    /**
      Invokes a static method of the represented class
      @param methodName the actual java method name such as "checkCredentials"
     */
    public Object invokeStaticMethod(CoreSession session, String methodName, Object[] params)
        {
        Class[] outParams = null;
        if (params != null && params.length > 0)
            {
            outParams = new Class[params.length];
            for (int i=0; i<params.length; i++)
                outParams[i] = params[i] == null ? null : params[i].getClass();
            }
        // Find the method that best fits the set of arguments.
        Method meth = findMethod(m_Class, methodName, outParams);
        // Only a static method qualifies, since the call has a null target.
        if (meth == null || Modifier.isStatic(meth.getModifiers()) == false)
            {
            throw new CoreRuntimeException(LStr.make("CORE_VO_METHODNOTFOUND", m_Class.getName(),
                getMethodSignature(methodName, outParams)));
            }
        return invokeMethod(session, null, meth, params);
        }

	public static Object invokeMethod(CoreSession session, Object src, Method meth, Object[] params)
		{
		Object[] outParams = null; // output parameters has to be the elements you need not the list
		if (params != null && params.length > 0)
			{
			outParams = new Object[params.length];
            // params needs one entry per declared parameter of meth, each converted to that type.
            // Null or empty params are passed as null, which invoke accepts for no-argument
            // methods.
            for (int i=0; i<params.length; i++)
                outParams[i] = ConvertType.convert(session, params[i], meth.getParameterTypes()[i]);
			}
		return invokeMethod(src, meth, outParams, false);
		}

    /** Invoke the actual method with the arguments.
        To prevent from Java Exception "illegal access", public interfaces and
        public superclasses are searched for the same method to invoke.
        @see UndeclaredThrowableException
    */
    private static Object invokeMethod(Object src, Method meth, Object[] params, boolean tryConversion)
    	{
    	Throwable err = null;
    	Object retVal = null;
    	try
    		{
    		retVal = meth.invoke(src, params);
    		}
    	catch (InvocationTargetException ite)
    		{
    		err = ite.getTargetException(); // Caused by the method I'm calling
    		}
    	catch (UndeclaredThrowableException ute)
    		{
    		err = ute.getCause();
    		}
    	catch (IllegalArgumentException iae)
    		{
    		// The retry goes through the public invokeMethod. It converts each argument to its
    		// declared parameter type with a null session, then calls back here with tryConversion
    		// false, so the retry happens at most once.
    		if (tryConversion)
    			retVal = invokeMethod(null, src, meth, params);
    		else err = iae;
    		}
    	catch (IllegalAccessException iae)
    		{
    		/* The real method is not public CANT call directly
    		   but maybe it  implements an interface who is public and has this method publically .
    		*/
    		String name = meth.getName();
    		boolean bFoundMeth = false;

    		// The step allows a null clazz because the superclass branch sets it to null to end
    		// the walk once the method itself has thrown.
    		for (Class clazz = (src != null) ? src.getClass() : null; clazz != null && bFoundMeth == false; clazz= (clazz != null) ? clazz.getSuperclass() : clazz)
    			{
    			// Go through all the interfaces to see if ANY of them publically contain this method
    			Class[] arrInterfaces = clazz.getInterfaces();

    			for (int i=0; i<arrInterfaces.length && bFoundMeth == false; i++)
    				{
    				Method[] methArr = arrInterfaces[i].getMethods();
    				for (int m=0; m<methArr.length; m++)
    					{
    					// Matching is by name and parameter types, or by a generic signature that the
    					// class implements by a bridge. The first matching method of each interface is
    					// tried, and the loop then stops whether or not the call worked.
    					if (name.equals(methArr[m].getName()) && reachesMethod(src.getClass(), methArr[m], meth))
    						{
    						meth = methArr[m];
    						try
    							{
    							retVal = meth.invoke(src, params);

    							// <this> succeded so now what? just break.
    							bFoundMeth = true;
    							err = null;
    							break;
    							}
    						catch (InvocationTargetException ite)
    							{
    							// The method itself threw; stop searching and report its exception.
    							bFoundMeth = true;
    							err = ite.getTargetException();
    							}
    						catch (Throwable t)
    							{
    							// Continue searching
    							bFoundMeth = false;
    							}
    						break;
    						}
    					}
    				}
    			// Otherwise try the public methods of the superclass, if it is public.
    			if (bFoundMeth == false)
    				{
    				Class cls=clazz.getSuperclass(); //class is needed for parent
    				// Only a public superclass is searched. getMethods also returns its inherited
    				// public methods.
    				if (cls != null && Modifier.isPublic(cls.getModifiers()) == false)
    					{
    					cls = null;
    					}
    				if (cls != null)
    					{
    					Method[] methArr = cls.getMethods();
    					for (int m=0; m<methArr.length; m++)
    						{
    						if (name.equals(methArr[m].getName()) && reachesMethod(src.getClass(), methArr[m], meth))
    							{
    							meth = methArr[m];
    							try
    								{
    								retVal = meth.invoke(src, params);
    								// <this> succeded so now what? just break.
    								bFoundMeth = true;
    								err = null;
    								break;
    								}
    							catch (InvocationTargetException ite)
    								{
    								// Stop searching and report the method's own exception.
    								bFoundMeth = true;
    								err = ite.getTargetException();
    								clazz = null;
    								break;
    								}
    							catch (Throwable t)
    								{
    								// Continue searching superclasses
    								bFoundMeth = false;
    								}
    							break;
    							}
    						}//for
    					}//if (null)
    				}// if !=null
    			} // clazz!=null

    		// When no public route worked, the original IllegalAccessException is reported, even
    		// if a later attempt threw for another reason.
    		if (bFoundMeth == false)
    			err = iae; // where iae == IllegalAccessException

    		} //catch IAE
    	catch (Exception e)
    		{
    		err = e;
    		}

    	// Every failure leaves as CoreRuntimeException naming the target class and method. For
    	// InvocationTargetException and UndeclaredThrowableException, the cause is the unwrapped
    	// exception.
    	if (err != null)
    		{
    		throw new CoreRuntimeException(LStr.make("CORE_VO_METHODFAILED",
    			(src == null) ? "null" : src.getClass().getName(),
    			(meth == null) ? "null" : meth.toString()), err);
    		}
    	return retVal;
    	}


	/**
	   Finds cached instance of a VoClass object that represents a class
	   @param cls a Java Class object
	   @return a new or existing VoClass representing a class
	   @see #findVoClass(String)
	 */
	public static VoClass findVoClass(Class cls)
		{
		// Algorithm: Use the cached accessors (if any) and if cls doesn't not
		// match, then instantiate a new VoClass and cache it, returning it.
		int code = cls.hashCode();

		// A negative hash is negated and halved so the remainder below is not negative. For
		// example, hash -2007 becomes 1003 and lands in slot 0. Classes that share a slot evict
		// each other, so switching between two such classes rebuilds the maps each time.
		if (code<0) code = (-code/2);

		code %= g_Cached.length;

		VoClass vocls = g_Cached[code];

		if ((vocls==null) || (vocls.m_Class != cls))
			{
			vocls = new VoClass(cls);
			g_Cached[code] = vocls;  // cache it.
			}
		return vocls;
		}

	/**
	   Returns a new or existing VoClass. Unlike its twin method, this method takes a class name.
	   It creates a VoClass for a named class and stores it in a cache for future use.
	   @param className a uniquely named Java class
	   @return a new or existing VoClass representing a class
	   @see #findVoClass(Class)
	 */
	public static VoClass findVoClass(String className)
		{
		Class cls;
		try
			{
			// The class's own loader is used with initialize false, so static initializers of the
			// named class do not run here.
			cls = Class.forName(className, false, VoClass.class.getClassLoader());
			}
		catch (Throwable t)
			{
			throw new CoreRuntimeException(LStr.make("CORE_VO_CLASSNOTFOUND", className), t);
			}

		return findVoClass(cls);
		}

	//
	//	Following should be simple type names used in the application.
	//	We allow following primitive type names for code types to support
	//	simple type definitions such as ListDef.
	//	Since primitive types cannot be referenced as a class Object in Java,
	//	we map these names to the corresponding reference type names.
	//
	private static String[] primitiveCodeClassNames =
		{
		"byte", "[B", "short", "[S", "int", "[I", "long", "[J", "float", "[F", "double", "[D", "char",
		"[C", "boolean", "[Z", "String",
		"[Ljava.lang.String;", "Date", "[Ljava.util.Date;", "BigDecimal", "[Ljava.math.BigDecimal;",
		"Byte", "[Ljava.lang.Byte;", "Short", "[Ljava.lang.Short;", "Integer", "[Ljava.lang.Integer;",
		"Long", "[Ljava.lang.Long;", "Float", "[Ljava.lang.Float;", "Double", "[Ljava.lang.Double;",
		"Character", "[Ljava.lang.Character;", "Boolean", "[Ljava.lang.Boolean;"
		};

	//
	//	Given a code stype class name, it returns the true Java class name.
	//	If the class name cannot be found in the map then it returns the original name.
	//
	//	Java Code Type Class Format:
	//		int			-- primitive type name (this is the official name)
	//	  [I			-- primitive type array name (this is the official name)
	//	  Byte (etc.) -- wrapper primitive type name (not primary Java class but allowed)
	//		MyCode 	-- Java class name prefix (package name omitted)
	//		MyCode[] 	-- Java Array class format (see below)
	//
	//	Java Class Array Name: <prefix><dim><qualifier>
	//		<prefix>  "[" array of primitive type, "[L" array of object type
	//		<dim> 	 repeat "[" dimension times
	//		<qualifier> -- "Z" boolean; "B" byte; "C" char; "D" double; "F" float;
	//							"I" int; "J" long; "S" short; "Lxxx;" object
	//

	/**
	   Converts a code Java class name an official Java class name
	   @return the converted class name, or the given name if it is not of the form "Xxx[]"
	 */
	public static String getJavaClassName(String codeClassName)
      {
      if (codeClassName == null ||
      	  codeClassName.length() < 3 ||
      	  codeClassName.charAt(0) == '[' ||
      	  codeClassName.charAt(codeClassName.length()-1) != ']' ||
      	  codeClassName.charAt(codeClassName.length()-2) != '[')
      	{
        return codeClassName;
        }
      // For example, "int[]" gives "[I", "Integer[]" gives "[Ljava.lang.Integer;", and "MyCode[]"
      // gives "[LMyCode;" with no package added.
      codeClassName = codeClassName.substring(0, codeClassName.length()-2);
		// Entries pair a code name at an even index with its JVM array name at the next index.
		// Both lookup loops step by two and rely on this order.
		for (int i=0; i<primitiveCodeClassNames.length; i+=2)
			{
			if (codeClassName.compareTo(primitiveCodeClassNames[i]) == 0)
				return primitiveCodeClassNames[i+1];
			}
		return  "[L"+codeClassName+";";
      }

	//
	//	Given a Java class name it returns a code type class name.
	//	If it is not one of the standard Java class names then
	//	it returns the same class name.
	//
	//	This method should be used on return from an object creation class
	//	such as getObject. This will return us standard Java class name
	//	class name which we need to chanage to a simple data type name.
	//
	public static String getCodeClassName(String jvmClassName)
		{
		if (jvmClassName == null) return jvmClassName;

		// The table is checked first, so "[I" gives "int[]" and "[Ljava.lang.Integer;" gives
		// "Integer[]".
		for (int i=1; i<primitiveCodeClassNames.length; i+=2)
			{
			if (jvmClassName.compareTo(primitiveCodeClassNames[i]) == 0)
				return primitiveCodeClassNames[i-1] + "[]";
			}
		//
		// Anything that start with [L and ends with ; was originally Object[]
		//
		if (jvmClassName.length() < 3 ||
			jvmClassName.charAt(0) != '[' ||
			jvmClassName.charAt(1) != 'L' ||
			jvmClassName.charAt(jvmClassName.length()-1) != ';')
			{
			return jvmClassName;
			}
		// Other object arrays keep the full name, e.g. "[Lcom.x.Foo;" gives "com.x.Foo[]".
		return jvmClassName.substring(2, jvmClassName.length()-1) + "[]";
		}

    // ************************************************************************
    // Helper Utility Methods.
    // ************************************************************************

    /**
	   Maps the method names to their getter/setter methods (using reflection).
	   The declared methods of the given class are examined first, then the
	   superclasses recursively up to (but excluding) Object.
	   @param cls the current class from the hierarchy to check.
	   @param getterMap a mapping of getter field name -> method
	   @param setterMap a mapping of setter field name -> method
	   @param lenientSetterMap a mapping of setter field name -> method
	   @param errMap a mapping of getter/setter field names -> null to indicate
						  that it was ^seen before^ and thus should be ignored if found in this call

	 */
	private static void buildGetSetMap(Class cls,
		Map getterMap, Map setterMap, Map lenientSetterMap, HashMap errMap)
		{
		// Recursion ends at Object, and at null, which is the superclass of interfaces and
		// primitives.
		if ((cls == Object.class) || (cls == null))
			return;

		Method[] methArr = cls.getDeclaredMethods();
		for (int i=0; i<methArr.length; i++)
			{
			Method meth = methArr[i];

            String errName, name;
			Map map;
			Map hideMap;
			// Among accepted getters only "is" names begin with 'i', so the first letter picks the
			// prefix length.
			if (isGetMethod(meth))
				{
				// get name, hide map, and map
                if (meth.getName().charAt(0) == 'i')
                    name = meth.getName().substring(2);   // e.g. isXxx -> Xxx
                else
        				name = meth.getName().substring(3);   // e.g. getXxx -> Xxx
  				errName = "get" + name;
				map = getterMap;
				hideMap = g_HideGetterMap;
				}
			else
				{
                // A setter whose parameter type fails the strict check but passes the lenient one
                // goes only to the lenient map. Both maps share errMap, keyed by the full method
                // name.
                if (isSetMethod(meth, false))
                    map = setterMap;
                else if (isSetMethod(meth, true))
                    map = lenientSetterMap;
                else
                    continue;

                errName = meth.getName();
				name = meth.getName().substring(3);
				hideMap = g_HideSetterMap;
				}

			// errMap holds names hidden or in conflict at a lower level. Subclasses are processed
			// before their superclasses, so a name blocked here is also blocked in every
			// superclass. Getter keys always use "get", so isXxx and getXxx share one slot.
			if (errMap.containsKey(errName))
				{
				// if it was seen before, ignore it
				continue;
				}

			// is this field to be hidden? if so, mark as seen and ignore
			if (hideMap.containsKey(cls.getName() + ":" + name))
				{
				// The key uses the name of the class declaring the method. Hiding a superclass
				// field therefore also removes an entry a subclass already added.
				errMap.put(errName, null);
				map.remove(name);
				}

			// if it was seen before, make sure they are identical, and if not, ignore.
			else if (map.containsKey(name))
				{
				// Subclass overrides are seen first and kept. A same-named method with other
				// parameter types, such as an overloaded setter, removes the field and blocks the
				// name. Return types are not compared, and getters always match here since they
				// take no parameters. Within one class, whether isXxx or getXxx is kept depends on
				// the unspecified order of getDeclaredMethods.
				if (compareMethodParams((Method) map.get(name), meth) == false)
					{
					// parameter types are different.
					// ignore the previous entry and add to error map
					errMap.put(errName, null);
					map.remove(name);
					}
				}
			else
				{
				// a new entry, insert it.
				map.put(name, meth);
				}
			}

		buildGetSetMap(cls.getSuperclass(), getterMap, setterMap, lenientSetterMap, errMap);
		}

	// returns true if this is a valid getter method
	private static boolean isGetMethod(Method meth)
		{
		String name = meth.getName();

		boolean bGet            = (name.startsWith("get") && name.length() > 3);
		if (!bGet)
			bGet                = (name.startsWith("is") && name.length() > 2);

		// Any public, no-argument, non-void method named "is..." counts, whatever it returns, as
		// long as the return type passes isSimpleTypeOrVo.
		if (bGet && !Modifier.isPublic(meth.getModifiers())) return false;
		if (bGet && meth.getReturnType() == void.class) return false;
		if (bGet && meth.getParameterTypes().length != 0) return false;
		if (bGet && !isSimpleTypeOrVo(meth.getReturnType(), true, false)) return false;

		return (bGet);
		}

	private static boolean isSetMethod(Method meth, boolean bLenient)
		{
		String name = meth.getName();

		// The name needs at least one character after "set". The method also needs a void return
		// and exactly one parameter.
		boolean bSet 	= Modifier.isPublic(meth.getModifiers()) &&
					  name.startsWith("set") && name.length() >= 4;

		if (bSet && (meth.getReturnType() != void.class)) return false;
		if (bSet && meth.getParameterTypes().length != 1) return false;

		if (bSet && !isSimpleTypeOrVo(meth.getParameterTypes()[0], false, bLenient)) return false;

		return (bSet);
		}


  private static boolean isSimpleTypeOrVo(Class cls, boolean bGetAcc, boolean bLenient)
      {
      // Arrays of any depth are judged by their element type, e.g. String[][] by String.
      if (cls.isArray() == true)
          return isSimpleTypeOrVo(cls.getComponentType(), bGetAcc, bLenient);

      boolean bRet = ConvertType.isSimpleType(cls);
      if (bRet == false)
          {
          try
              {
              int mod = cls.getModifiers();
              if (Modifier.isPublic(mod))
                  {
                  // Only strict setters get the constructor check; getters and lenient setters
                  // accept any public class. A class with no public constructors also passes. A
                  // missing constructor throws NoSuchMethodException, which the catch turns into
                  // false.
                  if (!bLenient && !bGetAcc && cls.getConstructors().length > 0)
                  	{
                  	// Non-reference types used by strict setters need a no-arg constructor
                  	// (or, for inner classes, one taking the enclosing instance).
                  	if (IReferenceValueType.class.isAssignableFrom(cls) == false)
                  	    {
                  		if (cls.isMemberClass() && Modifier.isStatic(cls.getModifiers()) == false)
                  		    cls.getConstructor(cls.getDeclaringClass());
                  		else
                  		    cls.getConstructor((Class[])null);
                  	    }
                    }
                  bRet = true;
                  }
                }
        	catch (Throwable e) {}
            }

      return bRet;
      }

	private static boolean compareMethodParams(Method src, Method src2)
		{
		if ((src.getParameterTypes().length != src2.getParameterTypes().length))
			return false;

		for (int i=0; i<src.getParameterTypes().length; i++)
			if (src.getParameterTypes()[i] != src2.getParameterTypes()[i])
				return false;

		return true;
		}

	// True if calling pub on an object of class cls runs meth: pub has meth's parameter types, or
	// cls implements pub's erased generic signature by a bridge to a narrower method.
	private static boolean reachesMethod(Class cls, Method pub, Method meth)
		{
		try
			{
			return compareMethodParams(pub, meth) || cls.getMethod(pub.getName(), pub.getParameterTypes()).isBridge();
			}
		catch (NoSuchMethodException e)
			{
			return false;
			}
		}


	// add a list of fields to ignore, i.e. to hide from this class

	private static void addHideFields(Hashtable map, String[] fields)
		{
		if (fields != null && fields.length>0)
			for (int i=0; i<fields.length; i++)
				{
				String key = fields[i];
				// Null and empty entries are skipped, and a duplicate overwrites the same key.
				if (key != null && key.length()>0)
					{
					map.put(key, key);
					}
				}
		}

	private static String getMethodSignature(String methodName, Class[] types)
		{
		// For example, "foo" with [String, null] gives "foo(java.lang.String,null)".
		if (methodName == null) methodName = "<null>";
		StringBuffer sb = new StringBuffer(methodName);
		sb.append("(");
		if (types != null)
			{
			for (int i=0; i<types.length; i++)
				{
				if (i>0) sb.append(",");
				sb.append((types[i] == null) ? "null" : types[i].getName());
				}
			}
		sb.append(")");
		return sb.toString();
		}
	} // class
