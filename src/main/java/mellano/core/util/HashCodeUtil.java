package mellano.core.util;

/**
 * Helpers to combine field hash codes into one hash code.
 */
public final class HashCodeUtil {
	private static final int PRIME = 37;

	private HashCodeUtil() {
	}

	public static int hash(int seed, int value) {
		return PRIME * seed + value;
	}

	/** A null value contributes 0, any other its own hashCode(). */
	public static int hash(int seed, Object value) {
		return hash(seed, value == null ? 0 : value.hashCode());
	}
}
