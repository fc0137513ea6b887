package mellano.core.util;

import javax.lang.model.SourceVersion;

/**
 * Helpers on fully qualified Java class names.
 */
final class CodeGenUtil {
	private CodeGenUtil() {
	}

	/** True for a simple or dotted name whose every part is an identifier and no keyword. */
	static boolean isLegalJavaClassName(String name) {
		return name != null && SourceVersion.isName(name);
	}

	/** "a.b.Foo" gives "a.b"; a name without package, or null, gives "". */
	static String getPackageName(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(0, dot);
	}

	/** "a.b.Foo" gives "Foo". */
	static String getClassName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
