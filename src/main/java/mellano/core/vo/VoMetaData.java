package mellano.core.vo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Metadata for a table, view or VO. It is externalized by hand behind a leading version byte, and
 * readExternal accepts all three versions.
 */
public class VoMetaData implements Externalizable {
    
    private static final long serialVersionUID       = 110002251947001947L;
    
    private static final byte VERSION_1 = 1;
    private static final byte VERSION_2 = 2;
    private static final byte VERSION_3 = 3;
    
    private String m_strName     = null;
    private VoFieldDef[] m_fields = null;
    private String[] m_strPrimaryKeysArr = null;
    /**
     * A lookup cache built on the first getVoFieldDef call. Being transient, it is null again
     * after deserialization and is rebuilt on demand.
     */
    private transient HashMap m_VoFieldDefMap; // key - field name, entry - VoFieldDef
    
    private String m_strTableName = "";
    /**
     * Holds one of the *_METADATA constants. If never set it is 0, which equals TABLE_METADATA.
     */
    private int m_MetaDataType;
    private String m_strBaseTableName = "";
    private String m_strBackendId = "";
    private String m_strCharSet = null;
    
    public static final int TABLE_METADATA = 0;
    public static final int VIEW_METADATA  = 1;
    public static final int VO_METADATA  = 2;
    public static final int UNDEFINED_METADATA = -1;
    
    private String m_strVoClassName = "";
    
    public VoMetaData() {
    }
    
    public VoMetaData(String strId, VoFieldDef[] fields, String[] strPrimaryKeysArr, String tableName, int metaDataType,  String baseTableName, String backendId, String charset) {
        m_strName            = strId;
        m_fields             = fields;
        m_strPrimaryKeysArr  = strPrimaryKeysArr;
        m_strTableName       = tableName;
        m_MetaDataType       = metaDataType;
        m_strBaseTableName   = baseTableName;
        m_strBackendId       = backendId;
        m_strCharSet         = charset;
    }
    
    public String getName() {
        return m_strName;
    }
    
    public void setName(String name) {
        m_strName = name;
    }
    
    /**
     * Returns a new array, so resizing it leaves this object alone. The elements are the same
     * VoFieldDef instances, though, so editing one changes this metadata.
     */
    public VoFieldDef[] getFields() {
        if (m_fields == null) {
            return null;
        }
        
        VoFieldDef[] fields = null;
        
        fields = new VoFieldDef[m_fields.length];
        for (int nIndex = 0; nIndex < m_fields.length; nIndex++) {
            fields[nIndex] = m_fields[nIndex];
        }
        
        return fields;
    }
    
    /**
     * Keeps the caller's array itself; later changes to it show through. The lookup map is
     * rebuilt from it on the next getVoFieldDef call.
     */
    public void setFields(VoFieldDef[] fields) {
        m_fields = fields;
        m_VoFieldDefMap = null;
    }
    
    /**
     * A null field throws. Each call copies the whole array to grow it by one. The map is updated
     * only if already built. A duplicate name keeps both entries in the array, but the map keeps
     * the newest.
     */
    public void addField(VoFieldDef field) {
        if (field == null) {
            throw new NullPointerException();
        }

        if (m_fields == null) {
            m_fields = new VoFieldDef[1];
            m_fields[0] = field;
            if (m_VoFieldDefMap != null) {
                m_VoFieldDefMap.put(field.getName(), field);
            }
            return;
        }
            
        int newSize = m_fields.length + 1;
            
        VoFieldDef [] fields = new VoFieldDef[newSize];
        System.arraycopy(m_fields,0,fields,0,m_fields.length);
        fields[newSize-1] = field;

        m_fields = fields;

        if (m_VoFieldDefMap != null) {
            m_VoFieldDefMap.put(field.getName(), field);
        }
    } // addField()
    
    /**
     * Returns a copy, or null when no keys were set.
     */
    public String[] getPrimaryKeys() {
        if (m_strPrimaryKeysArr == null) {
            return null;
        }
        
        String[] strPrimaryKeysArr = null;
        
        strPrimaryKeysArr = new String[m_strPrimaryKeysArr.length];
        for (int nIndex = 0; nIndex < m_strPrimaryKeysArr.length; nIndex++) {
            strPrimaryKeysArr[nIndex] = m_strPrimaryKeysArr[nIndex];
        }
        
        return strPrimaryKeysArr;
    }
    
    public void setPrimaryKeys(String[] primaryKeys) {
        m_strPrimaryKeysArr = primaryKeys;
    }
    
    /**
     * Returns null for an unknown name. When names repeat, the later field in the array wins.
     */
    public VoFieldDef getVoFieldDef(String strFieldName) {

        if (null == m_VoFieldDefMap) {
            m_VoFieldDefMap = new HashMap();
        
            if (m_fields != null) {
                VoFieldDef voFieldDef = null;
    
                for (int nIndex = 0; nIndex < m_fields.length; nIndex++) {
                    voFieldDef = m_fields[nIndex];
                    m_VoFieldDefMap.put(voFieldDef.getName(), voFieldDef);
                }
            } // if
        } // if

        return (VoFieldDef)m_VoFieldDefMap.get(strFieldName);
    } // getVoFieldDef
    
    public String getTableName() {
        return m_strTableName;
    }
    
    public void setTableName(String tableName) {
        m_strTableName = tableName;
    }
    
    public int getType() {
        return m_MetaDataType;
    } // getType()
    
    public void setType(int metaDataType) {
        m_MetaDataType = metaDataType;
    } // setType()
    
    public String getBaseTableName() {
        return m_strBaseTableName;
    } // getBaseTableName()
    
    public void setBaseTableName(String tableName) {
        m_strBaseTableName = tableName;
    } // setBaseTableName()
    
    public String getBackendId() {
        return m_strBackendId;
    } // getBackendId()
    
    public void setBackendId(String backendId) {
        m_strBackendId = backendId;
    } // setBackendId()
    
    public void setCharSetName(String strCharSet) {
        this.m_strCharSet = strCharSet;
    }
    
    public String getCharSetName() {
        return m_strCharSet;
    }

    public String getVoClassName() {
        return m_strVoClassName;
    }

    public void setVoClassName(String strVoClassName) {
        this.m_strVoClassName = strVoClassName;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The VERSION_3 layout is always written. Nulls become "", so they read back as "", except
        // the charset, which is written as an object and reads back as null.
        out.writeByte(VERSION_3);
        
        String strName = m_strName == null ? "" : m_strName;
        String strTName = m_strTableName == null ? "" : m_strTableName;
        String strBTName = m_strBaseTableName == null ? "" : m_strBaseTableName;
        String strBackendId = m_strBackendId == null ? "" : m_strBackendId;
        String strVoClassName = m_strVoClassName == null ? "" : m_strVoClassName;
        
        out.writeUTF(strName);
        out.writeObject(m_strPrimaryKeysArr);
        out.writeUTF(strTName);
        out.writeInt(m_MetaDataType);
        out.writeUTF(strBTName);
        // Each element is written through its own writeExternal.
        out.writeObject(m_fields);
        out.writeUTF(strBackendId);
        //written after the older versions' fields so that their data can still be read
        out.writeUTF(strVoClassName);
        out.writeObject(m_strCharSet);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version only decides whether the trailing VO class name and charset are present. A
        // version 1 stream ends after the backend id, leaving the name at its initial "", and a
        // version 2 stream ends after the name, leaving the charset null.
        int nVersion = in.readByte();
        
        m_strName     = in.readUTF();
        m_strPrimaryKeysArr = (String[])in.readObject();
        m_strTableName = in.readUTF();
        m_MetaDataType = in.readInt();
        m_strBaseTableName = in.readUTF();
        m_fields     = (VoFieldDef[])in.readObject();
        m_strBackendId = in.readUTF();
        if (nVersion >= VERSION_2) {
                m_strVoClassName = in.readUTF();
        }
        if (nVersion >= VERSION_3) {
                m_strCharSet = (String)in.readObject();
        }
    }
}
