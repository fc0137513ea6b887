/*
 * Wraps java.util.logging Level objects in a fixed set of constants and maps level names back to
 * them. Each constructor call registers its Level in a shared static map, which parse then uses to
 * go from a name through Level.parse to the registered LogLevel. Equality, hashing, toString and
 * intValue all delegate to the wrapped Level.
 */
package mellano.core.logging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;

public final class LogLevel implements Serializable {
	private static final long serialVersionUID = 579735219081200962L;
	private Level m_Level ;
	/**
	 * Must be declared before the constants below, since static initializers run in order and each
	 * constructor writes into this map.
	 */
	private static HashMap KNOWN_LVL_MAP= new HashMap() ;
	
	public static final LogLevel OFF = new LogLevel(Level.OFF) ;
	/**
	 * AUDIT ranks just above SEVERE (1000 + 100 = 1100), and DEBUG below sits between CONFIG and
	 * FINE (700 - 100 = 600).
	 */
	public static final LogLevel AUDIT = new LogLevel(new XLevel("AUDIT",Level.SEVERE.intValue()+100)) ;
	public static final LogLevel SEVERE= new LogLevel(new XLevel("SEVERE",Level.SEVERE.intValue())) ;
	public static final LogLevel WARNING = new LogLevel(Level.WARNING) ;
	public static final LogLevel INFO = new LogLevel(Level.INFO) ;
	public static final LogLevel CONFIG = new LogLevel(Level.CONFIG) ;
	public static final LogLevel DEBUG = new LogLevel(new XLevel("DEBUG",Level.CONFIG.intValue()-100)) ;
	public static final LogLevel FINE = new LogLevel(Level.FINE) ;
	public static final LogLevel FINER = new LogLevel(Level.FINER) ;
	public static final LogLevel FINEST = new LogLevel(Level.FINEST) ;
	public static final LogLevel ALL= new LogLevel(Level.ALL) ;
	
	LogLevel(Level l) {
		m_Level = l ;
		KNOWN_LVL_MAP.put(l,this);
	}
	
	Level getLevel() {
		return m_Level ;
	}
	
	/**
	 * Returns null if the parsed Level has no registered LogLevel; an unknown name makes
	 * Level.parse throw.
	 */
	public static LogLevel parse(String name) throws IllegalArgumentException {
		name = name.toUpperCase(Locale.ENGLISH);
		Level lvl = Level.parse(name);
		return (LogLevel)KNOWN_LVL_MAP.get(lvl);
	}
	
	/**
	 * Any exception, including one from a null name, or a null result yields defLvl, so "warning"
	 * gives WARNING while "bogus" gives defLvl.
	 */
	static LogLevel parse(String strLvl, LogLevel defLvl) {
		LogLevel lvl=defLvl;
		try {
			lvl = parse(strLvl);
			if (lvl == null) {
				lvl = defLvl;
			}
		}
		catch (Exception e) {
		}
		
		return lvl;
	}
	
	public boolean equals(Object ox) {
		if (ox == null) {
			return false;
		}
		else if (ox== this) {
			return true;
		}
		else if (ox.getClass() != LogLevel.class) {
			return false;
		}
		else {
			return (( LogLevel)ox).m_Level.equals(m_Level);
		}
	}
	
	public int hashCode() {
		return m_Level.hashCode();
	}

    /**
     * Get the string representation of this LogLevel. As always follow
     * the convention that if objectA.equals(objectB) is true then
     * objectA.toString().equals(objectB.toString()) must also be true.
     *
     * @return the String representing this LogLevel
     */
    public String toString()
    {
        return m_Level.toString();
    }

    /**
     * Get the level value integer.
     */
    public int intValue() {
        return m_Level.intValue();
    }
	
}
