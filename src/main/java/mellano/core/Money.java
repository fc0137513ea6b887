package mellano.core;

import mellano.core.util.HashCodeUtil;
import mellano.core.vo.CopyData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Holds a monetary value as a BigDecimal together with a currency code. <br>
 * After construction user can set currency code, and its value. <br>
 * 
 */
public class Money implements Cloneable, CopyData, Externalizable {

  	private static final long serialVersionUID = 31646852725132577L;
	
  	/** Version byte written first in the serialized form */
	private static final int VERSION_1 = 1;

	// ------------------------------------------------------------------------
	// Implement Externalizable, use optimized serialization writeExternal, readExternal support.
	//

	/**
	 * Serialize this object
	 */
	@Override
	public void writeExternal (final ObjectOutput out) throws IOException {
		// The field order must match readExternal exactly: version byte, value, then currency.
		out.writeByte(VERSION_1);
		out.writeObject(m_decValue);
		out.writeObject(m_strCurrencyCode);
	}


	/**
	 * Deserialize this object
	 */
	@Override
	public void readExternal (final ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and discarded, so only the VERSION_1 layout can be read.
		in.readByte();
		m_decValue = (BigDecimal) in.readObject();
		m_strCurrencyCode = (String) in.readObject();
	}

	// ------------------------------------------------------------------------
	
	/**
	 * The member that holds the value of the current instance.
	 * 
	 */
	private BigDecimal m_decValue;

	/**
	 * The member that holds the currency code of the current instance.
	 * 
	 */
	private String m_strCurrencyCode;

	/**
	 * Default Constructor
	 */
	public Money() {
		// Value 0 with scale 0 and an empty currency code.
		this(new BigDecimal(0), ""); //$NON-NLS-1$
	}

	/**
	 * Constructs <code>Money</code>
	 * @param value
	 *            Initial value
	 */
	public Money(final BigDecimal value) {
		this(value, ""); //$NON-NLS-1$
	}

	/**
	 * Constructs <code>Money</code>
	 * @param value
	 *            Initial value
	 */
	public Money(final String value) {
		this(new BigDecimal(value), ""); //$NON-NLS-1$
	}

	/**
	 * Constructs <code>Money</code>
	 * @param value
	 *            Initial value
	 */
	public Money(final double value) {
		// new BigDecimal(double) keeps the exact binary value. For example, 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		this(new BigDecimal(value));
	}

	/**
	 * Constructs <code>Money</code>
	 * @param nVal
	 *            Initial value
	 */
	public Money(final BigInteger nVal) {
		this(new BigDecimal(nVal));
	}

	/**
	 * Constructs <code>Money</code>
	 * @param oBigIntegerVal
	 *            Initial value in the form of BigInteger
	 * @param scale
	 *            Scale for BigDecimal
	 * @see java.math.BigDecimal
	 * @see java.math.BigInteger
	 */
	public Money(final BigInteger oBigIntegerVal, final int scale) {
		this(new BigDecimal(oBigIntegerVal, scale));
	}

	/**
	 * Constructs <code>Money</code>
	 * @param value
	 *            Initial value
	 */
	public Money(final BigDecimal value, final String strCurrencyCode) {
		m_decValue = value;
		m_strCurrencyCode = strCurrencyCode;
	}

	/**
	 * Constructs <code>Money</code>
	 * @param value
	 *            Initial value
	 */
	public Money(final String value, final String strCurrencyCode) {
		// Only when Double.toString prints no '.' are dots in value turned into commas before
		// parsing. A malformed or null value throws from the BigDecimal constructor.
		final String strTestValue = Double.toString(123.456);
		String strValueToCreate = value;

		// floating comma currencies support:
		// use a comma when doubles are not printed with a '.' delimiter
		if (strTestValue.indexOf('.') == -1) {
			strValueToCreate = strValueToCreate.replace('.', ',');
		}
		m_decValue = new BigDecimal(strValueToCreate);

		m_strCurrencyCode = strCurrencyCode;
	}

	/**
	 * returns the value
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getDecValue() {
		return m_decValue;
	}

	/**
	 * sets the value
	 * 
	 * @param decValue
	 *            the value
	 */
	public void setDecValue(final BigDecimal decValue) {
		m_decValue = decValue;
	}

	/**
	 * returns the currency code
	 * 
	 * @return The currency code
	 */
	public String getCurrencyCode() {
		return m_strCurrencyCode;
	}

	/**
	 * sets the currency code
	 * 
	 * @param strCurrencyCode
	 *            the currency code
	 */
	public void setCurrencyCode(final String strCurrencyCode) {
		m_strCurrencyCode = strCurrencyCode;
	}

	/**
	 * Clone <code>Money</code>
	 * @return Cloned object
	 */
	@Override
	public Object clone() {
		Money c = null;
		try {
			// Needs an accessible no-argument constructor on the runtime class. If that fails,
			// clone returns null instead of throwing.
			c = (Money) this.getClass().newInstance();
		} catch (final Exception e) {
			c = null;
		}
		if (c != null)
			this.copyMe(c);
		return c;
	}

	/**
	 * Copy <code>this</code> to target <code>Money</code>
	 * @param target
	 *            Target object
	 */
	public void copyMe(final Money target) {
		target.m_strCurrencyCode = this.m_strCurrencyCode;
		// Going through toString keeps the scale, so 1.50 is copied as 1.50 and not as 1.5.
		target.m_decValue = new BigDecimal(this.m_decValue.toString()); // create
																		// a new
																		// instance
	}

	/**
	 * Implementation of mellano.core.vo.CopyData.copyData - Copy
	 * <code>this</code> to target <code>Money</code>
	 * @param target
	 *            Target object
	 */
	@Override
	public void copyData(final Object target) {
		// A non-Money target throws ClassCastException.
		this.copyMe((Money) target);
	}

	/**
	 * Implementation of mellano.core.vo.CopyData.copyData - Demand
	 * creation (new) and copy <code>this</code> to new instance of
	 * <code>Money</code>
	 * 
	 * @return copy of the object.
	 */
	@Override
	public Object copyData() {
		return this.clone();
	}

	/**
	 * Compare one <code>Money</code> to another
	 * 
	 * @param target
	 *            Target object
	 * @return <code>true</code> if equal, <code>false</code> if not equal
	 */
	@Override
	public boolean equals(final Object target) {
		boolean bRet = false;
		if (this == target)
			bRet = true;
		else if (null == target)
			bRet = false;
		else if (target.getClass() != this.getClass())
			bRet = false;
		else
			bRet = this.equals((Money) target);
		return bRet;
	}

	/**
	 * Compare one <code>Money</code> to another
	 * @param target
	 *            Target object
	 * @return <code>true</code> if equal, <code>false</code> if not equal
	 */
	public boolean equals(final Money target) {
		if (this == target)
			return true;
		if (target == null)
			return false;
		// BigDecimal.equals compares scale too, so 1.0 and 1.00 with the same currency are not
		// equal.
		if (!m_decValue.equals(target.m_decValue))
			return false;
		if (!m_strCurrencyCode.equals(target.m_strCurrencyCode))
			return false;
		return true;
	}

	/**
	 * Returns String representation of <code>Money</code>
	 * @return String representation of <code>Money</code>
	 */
	@Override
	public String toString() {
		final StringBuilder sbrRet = new StringBuilder();
		sbrRet.append("Money["); //$NON-NLS-1$
		// The currency is written with no separator: "USD" and 12.50 give "Money[USD12.50]".
		sbrRet.append(m_strCurrencyCode);
		sbrRet.append(m_decValue.toString());
		sbrRet.append(']');
		return sbrRet.toString();
	}

	@Override
	public int hashCode() {
		int nHashCode = 23;
		// Uses the same two fields as equals, in a fixed order.
		nHashCode = HashCodeUtil.hash(nHashCode, m_decValue);
		nHashCode = HashCodeUtil.hash(nHashCode, m_strCurrencyCode);
		return nHashCode;
	}

}
