/*
 * Keeps a registry of application frameworks: ten predefined constants plus any frameworks added
 * at runtime from configuration nodes. All of them live in the static list s_Objects, in insertion
 * order. Lookups find entries by localized name, by key or by integer value. readResolve maps a
 * deserialized instance back to the registered object, so identity comparison keeps working.
 * Runtime additions go through addFrameworks, which reads each child node's key and optional
 * localized form and stores a framework only when its key is new.
 */
package mellano.core;

import mellano.core.strings.LocalizableString;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

/**
 * Application Framework this application is running under.
 * <P>Examples: BILLING, CRM, AMSS etc.</P>
 */
public final class AppFramework implements Serializable
{
    static final long serialVersionUID = 1L;
	
	/**
	 * AMSS is registered under the key "SELFSERVICE", not its field name, so
	 * valueOfKey("SELFSERVICE") returns AMSS.
	 */
	public static final AppFramework BILLING = new AppFramework("BILLING", 0);
	public static final AppFramework	CRM = new AppFramework("CRM", 1);
	public static final AppFramework	OMS = new AppFramework("OMS", 2);
	public static final AppFramework	AMSS = new AppFramework("SELFSERVICE", 3);
	public static final AppFramework	ACM = new AppFramework("ACM", 4);
	public static final AppFramework	EPC = new AppFramework("EPC", 5);
	public static final AppFramework	SMS = new AppFramework("SMS", 6);
	public static final AppFramework	CRAMER = new AppFramework("CRAMER", 7);
	public static final AppFramework	SIMULATOR = new AppFramework("SIMULATOR", 8); 
	public static final AppFramework	UNKNOWN = new AppFramework("UNKNOWN", 99);

	/**
	 * These codes must match the values passed to the constants above, because valueOf(int) uses
	 * them as switch labels to return the constants directly.
	 */
	public static final int			BILLING_ENUM_VAL = 0;
	public static final int			CRM_ENUM_VAL = 1;
	public static final int			OMS_ENUM_VAL = 2;
	public static final int			AMSS_ENUM_VAL = 3;
	public static final int			ACM_ENUM_VAL = 4;
	public static final int			EPC_ENUM_VAL = 5;
	public static final int			SMS_ENUM_VAL = 6;
	public static final int			CRAMER_ENUM_VAL = 7;
	public static final int			SIMULATOR_ENUM_VAL = 8; 
	public static final int			UNKNOWN_ENUM_VAL = 99;

	private final int m_Value;
	private final LocalizableString m_Name;
	private final String m_Key;

	/**
	 * Local string object to provide support for externally defined AppFramework 
	 * values
	 *
	 */
	private static class FrameworkLocalString implements LocalizableString {
		private static final long serialVersionUID = 1L;
		final String m_key;
		final String m_localizedForm;
		final String m_bundleName;
		
		/**
		 * A null localized form falls back to the key, so toString never returns null when a key
		 * was given.
		 */
		public FrameworkLocalString(String key, String localizedForm,
				String resourceBundleName) {
			
			m_key = key;
			if (localizedForm == null) {
				m_localizedForm = key;
			} else {
				m_localizedForm = localizedForm;
			}
			m_bundleName = resourceBundleName;
		}
		
		public String toString(){
			return toString(Locale.getDefault());
		}

		/**
		 * The bundle is looked up on every call. A null bundle name skips the lookup, and any
		 * exception from getBundle or getString, such as a missing bundle or key, falls back to
		 * m_localizedForm.
		 */
		public String toString(Locale locale) {
			if (m_bundleName != null) {
				try {
					ResourceBundle rb = ResourceBundle.getBundle(m_bundleName, locale);
					return rb.getString(m_key);
				} catch (Exception e) {
					
				}
			}
			return m_localizedForm;
		}

		public String toString(Locale resourceLocale, Locale formatLocale) {
			return toString(resourceLocale);
		}

		/**
		 * Valid for every locale because toString(Locale) always has a fallback string.
		 */
		public boolean isValid() {
			return true;
		}

		public boolean isValid(Locale resourceLocale) {
			return true;
		}
	}

	private AppFramework( String key, int value ) {
		this( key, value, LStr.make( key ) );
	}

	private AppFramework( String key, int value, LocalizableString lstring ) {
        {
		m_Value = value;
		m_Key = key;
		m_Name = lstring;
        }
	}

	public String toString() {
		return m_Name.toString();
	}

	public String toString(Locale locale) {
		return m_Name.toString(locale);
	}
	
	public String getKey() {
		return m_Key;
	}

	/**
	 * Adds the frameworks defined by the <code>AppFramework</code> children of the given node.
	 */
	public static void addFrameworks(CNode node) {
		// The bundle name comes from an optional ResourceBundle child; on a ConfigException it
		// stays null and display names come only from Localized or the key.
		String resourceBundleName = null;
		try {
			CNode resBundle = node.getChildNode(s_ResourceBundle);
			if (resBundle != null) {
				resourceBundleName = resBundle.getString();
			}
		} catch (ConfigException e) {
		}

		List<?> children;
		// If the children cannot be read, no framework is added.
		try {
			children = node.getChildren();
		} catch (ConfigException e) {
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			CNode frameworkNode = (CNode) children.get(i);
			// Children with any other name are ignored.
			if (frameworkNode.getName().equals(s_AppFramework)) {
				addFramework(frameworkNode, resourceBundleName);
			}
		}
	}

	private static void addFramework(CNode node, String resourceBundleName) {
		// Entries without a Key child are skipped.
		String key = node.getString(s_Key, null);
		if (key == null) {
			return;
		}
		try {
			// valueOfKey serves as an existence test: a key already registered, including a
			// predefined one such as "CRM", is not added again, so the first definition wins.
			valueOfKey(key);
			// found - return
		} catch (NoSuchElementException e) {
			// Not found - add
			String localForm = node.getString(s_Localized, key);
			
			// we'll use the hashcode as value
			int value = key.hashCode();
			
			FrameworkLocalString ls = 
				new FrameworkLocalString(key, localForm, resourceBundleName);
			AppFramework af = new AppFramework(key, value, ls);
			
	        {
	        	s_Objects.add( af );
	        }
		}
	}

	public static AppFramework valueOf( String s ) {
		return valueOf(s, Locale.getDefault());
	}

	/**
	 * Compares each registered name, rendered in the given locale, and returns the first match in
	 * list order; otherwise NoSuchElementException is thrown.
	 */
	public static AppFramework valueOf( String s, Locale locale ) {
        {
            for ( int i = 0; i < s_Objects.size(); ++i ) {
                AppFramework af = s_Objects.get( i );
                if ( af.m_Name.toString(locale).equals( s ) ) {
                    return af;
                }
            }
        }
		throw new NoSuchElementException( "AppFramework.valueOf " + s );
	}

	public static AppFramework valueOfKey( String s ) {
        {
            for ( int i = 0; i < s_Objects.size(); ++i ) {
                AppFramework af = s_Objects.get( i );
                if ( af.m_Key.equals( s ) ) {
                    return af;
                }
            }
        }
		throw new NoSuchElementException( "AppFramework.valueOfKey " + s );
	}

	/**
	 * Predefined codes resolve through the switch without a scan; for example, valueOf(3) returns
	 * AMSS.
	 */
	public static AppFramework valueOf( int n ) {
		// Predefined values are resolved directly
		switch(n){
			case BILLING_ENUM_VAL:
				return BILLING;
			case CRM_ENUM_VAL:
				return CRM;
			case OMS_ENUM_VAL:
				return OMS;
			case AMSS_ENUM_VAL:
				return AMSS;
			case ACM_ENUM_VAL:
				return ACM;
			case EPC_ENUM_VAL:
				return EPC;
			case SMS_ENUM_VAL:
				return SMS;
			case CRAMER_ENUM_VAL:
				return CRAMER;
			case SIMULATOR_ENUM_VAL:
				return SIMULATOR;
			case UNKNOWN_ENUM_VAL:
				return UNKNOWN;
			// The scan starts at index NUM_PREDEFINED, so only runtime-added frameworks are
			// matched by their hash-based values.
			default:
				// See if we have this object in the array
		        {
		            // skip the predefined ones
		            for ( int i = NUM_PREDEFINED; i < s_Objects.size(); ++i ) {
		                AppFramework af = s_Objects.get( i );
		                if ( af.m_Value == n ) {
		                    return af;
		                }
		            }
		        }
				throw new NoSuchElementException( "AppFramework.valueOf " + n );
		}
	}

	/**
	 * Returns a new array in list order, predefined frameworks first, so callers cannot change the
	 * registry through it.
	 */
	public static final AppFramework[] getObjects() {
		AppFramework[] retVal;
        {
            retVal = new AppFramework[ s_Objects.size() ];
            for ( int i = 0; i < s_Objects.size(); ++i ) {
                retVal[ i ] = s_Objects.get( i );
            }
        }
		return retVal;
	}

	public int getValue() {
		return m_Value;
	}

	/**
	 * Resolves by m_Value, so an added framework deserializes only if the same key was already
	 * added in the receiving JVM; otherwise the NoSuchElementException from valueOf propagates.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return valueOf( m_Value );
	}
	
	/**
	 * Must equal the number of constants that init adds, since valueOf(int) skips that many list
	 * entries.
	 */
	private static final int NUM_PREDEFINED = 10;
	/**
	 * The static block below must stay after this declaration: static initializers run in textual
	 * order, so init would otherwise see a null list.
	 */
	private static final List<AppFramework> s_Objects =
        new ArrayList<AppFramework>( NUM_PREDEFINED );
	
	
	static {
		init();
	}
	
	private static void init() {
        {
            s_Objects.add( BILLING );
            s_Objects.add( CRM );
            s_Objects.add( OMS );
            s_Objects.add( AMSS );
            s_Objects.add( ACM );
            s_Objects.add( EPC );
            s_Objects.add( SMS );
            s_Objects.add( CRAMER );
            s_Objects.add( SIMULATOR );
            s_Objects.add( UNKNOWN );
        }
	}
	
	
	/**
	 * Node names read by addFrameworks and addFramework from the configuration tree.
	 */
	private static final String s_AppFramework = "AppFramework"; //$NON-NLS-1$
	private static final String s_Key = "Key"; //$NON-NLS-1$
	private static final String s_Localized = "Localized"; //$NON-NLS-1$
	private static final String s_ResourceBundle = "ResourceBundle"; //$NON-NLS-1$
	
	/**
	 * Prints the keys of all known frameworks.
	 */
	public static void main( String[] args ) {
		AppFramework [] all = getObjects();
		for ( int n = 0; n < all.length; n++ )
			System.out.println( all[n].m_Key + " = " + all[n].m_Key );
	}
}
