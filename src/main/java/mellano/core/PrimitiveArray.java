package mellano.core;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Wrapper object for a one dimension array of primitive type. The real array
 * can be accessed through <code>getValue()/setValue()</code> functions.
 * <code>toString()</code> gives a simple display of the array elements.
 */
public class PrimitiveArray<T> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private T m_value;
	// change below array if the supported classes change !!!
	public static Class<?>[] m_SupportedClasses = new Class<?>[] { Double.TYPE, Float.TYPE,
			Long.TYPE, Integer.TYPE, Short.TYPE, Character.TYPE, Boolean.TYPE, Byte.TYPE };

	/** return the primitive array. */
	public T getValue() {
		return m_value;
	}

	/** set an array of primitive type. */
	public void setValue(T t) {
		boolean bValid = false;
		// Null is accepted and clears the wrapped value.
		if (t == null) {
			bValid = true;
		} else {
			if (t.getClass().isArray()) {
				for (int i = 0; i < m_SupportedClasses.length; i++) {
					if (m_SupportedClasses[i].isAssignableFrom(t.getClass().getComponentType())) {
						bValid = true;
						break;
					}
				}
			}
		}
		if (!bValid) {
			// Any non-array or non-primitive array throws, and the message names its class.
			throw new CoreRuntimeException(LStr.make("UNSUPPORTED_PRIMITIVE_ARRAY_TYPE", t.getClass())); 
		}
		m_value = t;
	}

	/** simple display , without using any display util methods. */
	@Override
	public String toString() {
		if (m_value == null)
			return super.toString();
		int nLength = Array.getLength(m_value);
		StringBuilder strbuf = new StringBuilder();
		// An empty array falls back to Object.toString, like a null value.
		if (nLength == 0)
			return super.toString();
		if (nLength == 1)
			strbuf.append(m_value.getClass().getComponentType()).append("[0]="); 
		else
			strbuf.append(m_value.getClass().getComponentType()).append("[0...").append(
					nLength - 1).append("]="); 
		int nInitial = 10;
		int limit = 25;
		// Up to 25 elements are all shown. Longer arrays show the first 10 followed by ",...". For
		// example, a 30-element int array prints "int[0...29]=0,...,9,...".
		if (nLength > limit) {
			limit = (nInitial < limit) ? nInitial : limit;
			limit = Math.min(nLength, limit);
		} else {
			limit = nLength;
		}
		for (int i = 0; i < limit; i++) {
			if (i > 0)
				strbuf.append(","); 
			strbuf.append(Array.get(m_value, i));
		}
		if (nLength > limit)
			strbuf.append(",..."); 
		return strbuf.toString();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

}
