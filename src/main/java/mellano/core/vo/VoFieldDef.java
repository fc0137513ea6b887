/*
 * Describes one field of a value object: its name, a data-type string, optional numeric minimum
 * and maximum, a default value, choice and foreign-key flags, and the original table, field and
 * relation names. Instances are mutable holders filled by the constructor or the setters and read
 * through the getters. writeExternal writes a version byte and then every field in one fixed
 * order, and readExternal reads them back in that same order, so the two methods must change
 * together. Two static helpers classify a data-type string as an array type or a simple type.
 */
package mellano.core.vo;

import mellano.core.util.ConvertType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VoFieldDef implements Externalizable {
    
    private static final long serialVersionUID       = 314159099020251947L;
    
    /**
     * Written as the first byte of each stream; readExternal reads it and discards it.
     */
    private static final byte VERSION_1 = 1;
    
    private String m_strFieldName     = null;
    private String m_strDataType      = null;
    private Number m_Minimum          = null;
    private Number m_Maximum          = null;
    private String m_strDefaultVal    = null;
    private boolean m_isChoice        = false;
    private String m_strOrigTableName = null;
    private String m_strOrigFieldName = null;
    private String m_strRelation      = null;
    /**
     * The multi-argument constructor does not set this flag, so it stays false until setForeignKey
     * is called; it is still written and read as the last item of the stream.
     */
    private boolean m_IsForeignKey = false;
    
    /**
     * Externalizable needs this public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public VoFieldDef() {

    }
    
    public VoFieldDef(String strFieldName
                     ,String strDataType
    , Number min, Number max, String strDefaultVal
    , boolean isChoice
    , String strOrigTableName, String strOrigFieldName, String strRelation) {
        m_strFieldName     = strFieldName;
        m_strDataType      = strDataType;
        m_Minimum          = min;
        m_Maximum          = max;
        m_strDefaultVal    = strDefaultVal;
        m_isChoice         = isChoice;
        m_strOrigTableName = strOrigTableName;
        m_strOrigFieldName = strOrigFieldName;
        m_strRelation      = strRelation;
    } // VoFieldDef()
    
    public String getName() {
        return m_strFieldName;
    } // getName()
    
    public String getDataType() {
        return m_strDataType;
    } // getDataType()
    
    public Number getMinimum() {
        return m_Minimum;
    } // getMinimum()
    
    public Number getMaximum() {
        return m_Maximum;
    } // getMaximum()
    
    public String getDefaultVal() {
        return m_strDefaultVal;
    } // getDefaultVal()
    
    /**
     * getIsChoice/setIsChoice and isChoice/setChoice read and write the same m_isChoice flag.
     */
    public boolean getIsChoice() {
        return m_isChoice;
    } // getIsChoice()
    
    public String getOrigTableName() {
        return m_strOrigTableName;
    } // getOrigTableName()
    
    public String getOrigFieldName() {
        return m_strOrigFieldName;
    } // getOrigFieldName()
    
    public String getRelation() {
        return m_strRelation;
    } // getRelation()
    
    public void setName(String strName) {
        m_strFieldName = strName;
    } // setName()
    
    public void setDataType (String strDataType) {
        m_strDataType = strDataType;
    } // setDataType
    
    public void setMaximum (Number max) {
        m_Maximum = max;
    } // setMaximum()
    
    public void setMinimum (Number min) {
        m_Minimum = min;
    } // setMinimum()
    
    public void setDefaultVal (String defaultVal) {
        m_strDefaultVal = defaultVal;
    } // setDefaultVal()
    
    public void setIsChoice (boolean isChoice) {
        m_isChoice = isChoice;
    } // setIsChoice()
    
    public void setOrigTableName (String origTableName) {
        m_strOrigTableName = origTableName;
    } // setOrigTableName
    
    public void setOrigFieldName (String origFieldName) {
        m_strOrigFieldName = origFieldName;
    } // setOrigFieldName()
    
    public void setRelation (String relation) {
        m_strRelation = relation;
    } // setRelation
    
    /**
     * Returns true when the type string contains "[" anywhere, for example "java.lang.String[]" or
     * "[I"; a null argument throws NullPointerException.
     */
    public static boolean isArray(String strDataType) {
        if (strDataType.indexOf("[") == -1)
            return false;
        else
            return true;
    } // isArray()
    
    public static boolean isSimpleType(String strDataType) {
        try {
            // Loads the class by name without initializing it. Any failure, such as an unknown
            // name or a null argument, is caught and gives false.
            Class cls = Class.forName(strDataType, false, VoFieldDef.class.getClassLoader());
            return ConvertType.isSimpleType(cls);
        } catch (Throwable t) {
            return false;
        } // try-catch
    } // isSimpleType
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(VERSION_1);
        
        // writeUTF cannot take null, so null strings are replaced by "" in the fields themselves.
        // After serializing, this object and any copy read back from the stream hold "" where it
        // held null.
        m_strFieldName = m_strFieldName == null ? "" : m_strFieldName;
        m_strDataType = m_strDataType == null ? "" : m_strDataType;
        m_strDefaultVal = m_strDefaultVal == null ? "" : m_strDefaultVal;
        m_strOrigTableName = m_strOrigTableName == null ? "" : m_strOrigTableName;
        m_strOrigFieldName = m_strOrigFieldName == null ? "" : m_strOrigFieldName;
        m_strRelation = m_strRelation == null ? "" : m_strRelation;
        
        
        out.writeUTF(m_strFieldName);
        out.writeUTF(m_strDataType);
        // The bounds go through writeObject, so a null minimum or maximum comes back as null,
        // unlike the string fields.
        out.writeObject(m_Minimum);
        out.writeObject(m_Maximum);
        out.writeUTF(m_strDefaultVal);
        out.writeBoolean(m_isChoice);
        out.writeUTF(m_strOrigTableName);
        out.writeUTF(m_strOrigFieldName);
        out.writeUTF(m_strRelation);
        out.writeBoolean(m_IsForeignKey);
        
    } // writeExternal
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the version byte and discards it; every stream is parsed with the one layout
        // below.
        in.readByte();
        
        m_strFieldName     = in.readUTF();
        m_strDataType      = in.readUTF();
        // Casts to Number, so a stream holding another object type at this position fails with
        // ClassCastException.
        m_Minimum          = (Number)in.readObject();
        m_Maximum          = (Number)in.readObject();
        m_strDefaultVal    = in.readUTF();
        m_isChoice         = in.readBoolean();
        m_strOrigTableName = in.readUTF();
        m_strOrigFieldName = in.readUTF();
        m_strRelation      = in.readUTF();
        m_IsForeignKey      = in.readBoolean();
    } // readExternal
    
    public void setChoice(boolean choice) {
        this.m_isChoice = choice;
    }
    
    public boolean isChoice() {
        return this.m_isChoice;
    }
    
    public void setForeignKey(boolean foreignKey) {
        this.m_IsForeignKey = foreignKey;
    }
    
    public boolean isForeignKey() {
        return this.m_IsForeignKey;
    }
} // VoFieldDef
