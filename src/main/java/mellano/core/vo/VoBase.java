package mellano.core.vo;

import mellano.core.mapping.Mappable;
import mellano.core.util.ConvertType;
import mellano.core.util.HashCodeUtil;
import mellano.core.util.VoClass;
import mellano.core.util.VoUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * This is a no-frills base class for a Value Object which stores its state in a simple
 * fields collection and tracks dirty and transient fields.
 */
public class VoBase implements Mappable, Externalizable {

	/**
	 * Externalizable streams still carry this id in the class descriptor. Changing it stops
	 * existing streams from being read.
	 */
	private static final long serialVersionUID = 498300246846771261L;
	private static final int VERSION_2 = 2;

	@SuppressWarnings("unchecked")
	public void writeExternal(ObjectOutput out) throws IOException {
		Object[] dirtyfieldsArr = null;
		final Map<String, Object> valuesMap;
		// Transient fields are stripped from copies of the value map and of the dirty marks, so
		// writing never changes this vo's live state. A field marked transient with false is still
		// only dropped when its flag is true.
		if ((m_transientFields != null) && (m_transientFields.size() >= 1)) {
			valuesMap = m_values != null ? new HashMap<String, Object>(m_values) : null;
			final Set<String> dirtyFieldsSet = (m_dirtyFields != null) ? 
					((Map<String,Object>) m_dirtyFields.clone()).keySet() : null;
			stripTransientFields(valuesMap, dirtyFieldsSet);
			dirtyfieldsArr = (dirtyFieldsSet != null) ? dirtyFieldsSet.toArray() : null;
		}
		else {
			dirtyfieldsArr = (m_dirtyFields != null) ? m_dirtyFields.keySet().toArray() : null;
			valuesMap = m_values;
		}
		// Stream layout, version 2: a version byte, the value map, the dirty field names as an
		// Object[] (or null), then the flag int. readExternal expects exactly this order.
		// Transient marks are not written, so a deserialized vo has no transient fields.
		out.writeByte(VERSION_2);
		out.writeObject(valuesMap);
		out.writeObject(dirtyfieldsArr);
		out.writeInt(m_bFlags);
	}


	/**
	 * Deserialization builds the object with its public no-arg constructor before this runs, so
	 * every subclass needs one. A version byte of 1 means the dirty fields follow as a whole map.
	 * Any other value is read with the version 2 layout.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int nVersion = in.readByte();
		if (nVersion == 1) {
			m_values = (HashMap) in.readObject();
			m_dirtyFields = (HashMap) in.readObject();
			m_bFlags = in.readInt();
		}
		else {
			m_values = (HashMap) in.readObject();
			Object[] dirtyfieldsArr = (Object[]) in.readObject();
			m_bFlags = in.readInt();
			// An empty or null name array leaves m_dirtyFields as the constructor set it (null).
			// That keeps the rule that null means no field is dirty, even when stripping removed
			// every dirty mark.
			if (dirtyfieldsArr != null && dirtyfieldsArr.length > 0) {
				m_dirtyFields = new HashMap(dirtyfieldsArr.length);
				for (int nIndex = 0; nIndex < dirtyfieldsArr.length; ++nIndex) {
					// Only the keys matter; values are null just as markFieldDirty stores them.
					m_dirtyFields.put(dirtyfieldsArr[nIndex], null);
				}
			}
		}
	}


    /**
     * The initial capacity of HashMaps
     */
    private final int INITIAL_HASHMAP_CAPCITY = 10;

    /**
     * <p/>
     * Creates a vo with no flags set.
     */
    public VoBase() {
        m_bFlags = 0;
    }

    /**
     * Constructor with flags callable from derived classes
     * @param flags - flags that represent the state of the object.
     *      The derived class better know what it's doing or it's
     *      not save to call super(flags).
     */
    VoBase(int flags) {
        m_bFlags = flags;
    }

    /**
     * Constructor with flags callable from derived classes
     * @param flags - flags that represent the state of the object.
     *      The derived class better know what it's doing or it's
     *      not save to call super(flags).
     * @param fields unused.
     */
    protected VoBase(int flags, VoMetaData fields) {
        m_bFlags = flags;
    }

    /**
     * <p/>
     * Clears the field from being marked dirty and removes its value.
     * <p/>
     *
     * @param field The name of the field to clear.
     */
    public void clearField(String field) {

        // Removes both the dirty mark and the value, so containsField_ then returns false.
        markFieldClean(field);
        getValues().remove(field);
    }


    /*--- regular public methods *******/

    /**
     * <p/>
     * Checks whether the given field is marked dirty.
     * <p/>
     *
     * @param field The field to check.
     * @return True if the field is marked dirty.
     */
    public boolean checkFieldDirty(String field) {
        if (null == m_dirtyFields) {
            return false;
        }
        return m_dirtyFields.containsKey(field);
    }

    /**
     * <p/>
     * Get whether any of the fields are marked dirty in the VO.
     * <p/>
     */
    public boolean checkAnyFieldDirty() {
        // This relies on m_dirtyFields being null whenever no field is dirty. markFieldClean
        // restores that rule by dropping an empty map.
        return (null != m_dirtyFields);
    }

    /**
     * <p/>
     * Removes the dirty mark from the given field.
     * <p/>
     *
     * @param field The field to indicate clean for.
     */
    public void markFieldClean(String field) {
        if (null == m_dirtyFields) {
            return;
        }
        m_dirtyFields.remove(field);
        if (m_dirtyFields.isEmpty()) {
            // Drops the empty map so checkAnyFieldDirty reports false again.
            m_dirtyFields = null;
        }
    }

    /**
     * <p/>
     * Marks the given field dirty, unless the dirty bit is disabled.
     * <p/>
     *
     * @param field The field to indicate dirty for.
     */
    public void markFieldDirty(String field) {
        if (!isDirtyBitDisabled()) {
            // getDirtyFields only returns null when tracking is off, and that case is excluded
            // here.
            getDirtyFields().put(field, null);
        }
    }

    /**
     * <p/>
     * Indicate that all fields are clean.
     * <p/>
     */
    public void markAllFieldsClean() {
        m_dirtyFields = null;
    }

    /**
     * <p/>
     * Marks a field as transient (an unsaved field that is contained in the vo)
     * <p/>
     *
     * @param fieldName - the field name to
     * @param bIsTransient - a flag to indicate whether the field is transient
     */
    public void markFieldTransient(String fieldName, boolean bIsTransient) {
        // Null or empty names are ignored.
        if ((fieldName == null) || (fieldName.length() < 1)) {
            return;
        }
        if (m_transientFields == null) {
            m_transientFields = new  HashMap<String, Boolean>();
        }
        // A false flag is kept in the map but reads exactly like an unmarked field.
        m_transientFields.put(fieldName, bIsTransient);
    }

    /**
     * <p/>
     * Remove all of the transient attributes contained in the vo.
     * <p/>
     * @param valuesMap - the value fields
     * @param fields - the fields collection passed in
     */
    @SuppressWarnings("unchecked")
    public void stripTransientFields(Map valuesMap, Collection<String> fields) {
        if ((m_transientFields == null) || (m_transientFields.size() == 0)) {
            return;
        }
        Iterator<Map.Entry<String, Boolean>> iter =  m_transientFields.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            // Only fields flagged true are removed. Either target collection may be null and is
            // then skipped.
            if (entry.getValue().booleanValue()) {
                if (fields != null) {
                    fields.remove(entry.getKey());
                }
                if (valuesMap != null) {
                    valuesMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * <p/>
     * Get the fields contained in the vo that are transient (unsaved to database).
     * <p/>
     */
    public Set<String> getTransientFields() {
        if (m_transientFields == null) {
            // null when nothing was ever marked, but an empty set when every mark is false.
            return null;
        }
        Set<String> retSet = new  HashSet<String>(m_transientFields.size());
        Iterator<Map.Entry<String, Boolean>> iter =  m_transientFields.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            if (entry.getValue().booleanValue()) {
                retSet.add(entry.getKey());
            }
        }
        return retSet;
    }

    /**
     * <p/>
     * Check if a field is transient (is unsaved)?
     * <p/>
     * @param field the field name to evaluate status
     *
     * @return true if the field is transient
     */
    public boolean checkFieldTransient(String field) {
        if (m_transientFields == null) {
            return false;
        }
        if (!m_transientFields.containsKey(field)) {
            return false;
        }
        // Never null here, because markFieldTransient always stores a boxed boolean.
        return m_transientFields.get(field).booleanValue();
    }

    /**
     * <p/>
     * This method provides field description messages for the
     * field singled out as problematic during verification or
     * editing operations. The base implementation returns the field name.
     * <p/>
     *
     * @param field The field name to get the description for.
     * @return A user friendly description.
     */
    public String getFieldDescription(String field) {

        return field;
    }

    /**
     * <p/>
     * Determine if the VO contains the same state as a given VO <br/>
     * <b>Note:</b> This will look into nested structures like arrays, collections and maps.<br/>
     * Subobjects that are not of type VoBase, lists, maps or arrays are compared
     * with their own <code>equals()</code> method.
     * 
     * @param target The target to check.
     * @return True if the VO has the same state as the given VO.
     */
    @SuppressWarnings("unchecked")
    public boolean equals(final Object target) {
        // A new identity map per call holds the pairs already under comparison. This is what keeps
        // cyclic graphs from recursing forever.
        return isEqualsImpl(this, target, new IdentityHashMap());
    }
    
    @SuppressWarnings("unchecked")
    private static boolean isEqualsImpl(final Object vObject1, final Object vObject2, final Map mEquals) {
        if (vObject1 == vObject2) return true;
        if (null == vObject1 && null != vObject2 || 
                null != vObject1 && null == vObject2) return false;
        if (null == vObject1) return true;
        // The classes must match exactly, so a subclass instance never equals a base instance, and
        // a List never equals an array.
        if (vObject1.getClass() != vObject2.getClass()) return false;
        // trying to avoid infinite loop when we have a cycle in the object graph. 
        //  building an identity (a->b,b->a) graph in order to know not to go where we've been. 
        //  this graph is separate for each call of this method
        if (checkMapForComparisonAndCache(vObject1, vObject2, mEquals)) return true;
        if (vObject1.getClass().isArray()) {
            return isArrayEqual(vObject1, vObject2,mEquals);
        } else if (vObject1 instanceof List) {
            // Lists are compared element by element in order, so the same elements in another
            // order are unequal.
            return isArrayEqual(((List)vObject1).toArray(), ((List)vObject2).toArray(),mEquals);
        } else if (vObject1 instanceof Map) {
            return isMapEqual((Map)vObject1, (Map)vObject2,mEquals);
        } else if (vObject1 instanceof VoBase) {
            return isVoBaseEqual(((VoBase)vObject1), ((VoBase)vObject2),mEquals);
        } else {
            return vObject1.equals(vObject2);
        }
    }
    
    /**
     * Check if a value has been compared directly before. Basically solving a problem with circular equality checking. 
     * @param vObject1
     * @param vObject2
     * @param mEquals
     * @return true if the pair has already been compared, otherwise records the pair and returns false
     */
    @SuppressWarnings("unchecked")
    private static boolean checkMapForComparisonAndCache(final Object vObject1, final Object vObject2, final Map mEquals) {
      // mEquals maps each object to an identity set of the objects it has been paired with, and
      // both directions are recorded. A pair met again, in either order, returns true. Its real
      // outcome is settled by the comparison already in progress higher up the stack.
      if (!mEquals.containsKey(vObject1) && !mEquals.containsKey(vObject2)) {
        Map map;
        (map = new IdentityHashMap()).put(vObject2, null);
        mEquals.put(vObject1, map);
        (map = new IdentityHashMap()).put(vObject1, null);
        mEquals.put(vObject2, map);
      } else if (mEquals.containsKey(vObject1)) {
        Map map = (Map)mEquals.get(vObject1);
        if (map.containsKey(vObject2)) {
          return true;
        }
        map.put(vObject2, null);
        if (mEquals.containsKey(vObject2)) {
          map = (Map)mEquals.get(vObject2);
          if (map.containsKey(vObject1)) {
            return true;
          }
          map.put(vObject1, null);
        } else {
          (map = new IdentityHashMap()).put(vObject1, null);
          mEquals.put(vObject2, map);
        }
      } else if (mEquals.containsKey(vObject2)) {
        Map map = (Map)mEquals.get(vObject2);
        if (map.containsKey(vObject1)) {
          return true;
        }
        map.put(vObject1, null);
        (map = new IdentityHashMap()).put(vObject2, null);
        mEquals.put(vObject1, map);
      }
      return false;
    }
    
    @SuppressWarnings("unchecked")
    private static boolean isArrayEqual(final Object vObjectArr1, final Object vObjectArr2, final Map mEquals) {
        if (!vObjectArr1.getClass().isArray() || !vObjectArr2.getClass().isArray()) return false; 
        if (Array.getLength(vObjectArr1) != Array.getLength(vObjectArr2)) return false;
        int nLength = Array.getLength(vObjectArr1);
        Object thisArrayElm = null;
        Object thatArrayElm = null;
        for (int nIndex = 0; nIndex < nLength; ++nIndex) {
            thisArrayElm = Array.get(vObjectArr1, nIndex);
            thatArrayElm = Array.get(vObjectArr2, nIndex);
            if (!isEqualsImpl(thisArrayElm, thatArrayElm, mEquals)) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean isMapEqual(final Map vObjectMap1, final Map vObjectMap2, final Map mEquals) {
        // Values are matched by key. The key objects themselves are compared only through the
        // lookup into the second map.
        if (vObjectMap1.size() != vObjectMap2.size()) return false;
        Iterator iter = vObjectMap1.keySet().iterator();
        Object key = null;
        while (iter.hasNext()) {
            key = iter.next(); 
            if (!isEqualsImpl(vObjectMap1.get(key), vObjectMap2.get(key),mEquals)) return false;
        }
        return true;
    }
    
    @SuppressWarnings("unchecked")
    private static boolean isVoBaseEqual(final VoBase vVoBase1, final VoBase vVoBase2, final Map mEquals) {
        // Only the first vo's hook runs, so an override must compare symmetrically. Dirty and
        // transient marks are not part of equality; only this hook, the flags and the values are.
        if (!vVoBase1.additionalStateToCompare_(vVoBase2)) return false;
        if (vVoBase1.m_bFlags != vVoBase2.m_bFlags) return false;
        return isEqualsImpl(vVoBase1.m_values, vVoBase2.m_values,mEquals);
    }

    /**
     * <p/>
     * The user calls this to compare additional state in their derived class
     * when they need to. The base class implementation returns true.
     * <p/>
     *
     * @param target The value object to compare to.
     * @return True if the additional properties are equal.
     */
    protected boolean additionalStateToCompare_(VoBase target) {
        return true;
    }

    /**
     * <p/>
     * Copy the class values and return a new instance of the value object with
     * the values set in it.
     * <p/>
     *
     * @return A returned clone of the value object.
     */
    public Object copyData() {
        // When newInstance returns null, copyData(null) throws IllegalArgumentException.
        VoBase target = newInstance();
        copyData(target);
        return target;
    }

    /**
     * <p/>
     * Copy data from the object into a passed in target instance
     * that should already match. You can call it in your derived class's
     * clone routine to do the same thing.
     * <p/>
     *
     * @param target The object to copy to.
     * @throws IllegalArgumentException if the two objects don't match.
     */
    public void copyData(Object target) {
        copyData(target, false);
    }

    /**
     * <p/>
     * Copy data from the object into a passed in target instance
     * that should already match. This version allows you to do
     * difference cloning by only getting the dirty fields.
     * <p/>
     *
     * @param target The object to copy to.
     * @param bDirtyFieldsOnly True if only the dirty fields should be copied.
     * @throws IllegalArgumentException if the two objects don't match.
     */
    public void copyData(Object target, boolean bDirtyFieldsOnly) {
        if (target == null) {
            throw new IllegalArgumentException("The given target object is null");
        }
        if (this == target) {
            return;
        }
        if (getClass() != target.getClass()) {
            throw new IllegalArgumentException("The given class is of type " + target.getClass().getName()
                    + "and this instance is of type " + getClass().getName());
        }
        VoBase targetVo = (VoBase) target;
        // A dirty-only copy of a vo with nothing dirty empties the target's values and dirty
        // marks. Its flags and transient marks are kept.
        if (bDirtyFieldsOnly && (m_dirtyFields == null)) {
            // return empty object
            targetVo.m_dirtyFields = null;
            targetVo.m_values = null;
            return;
        }

        // set the target's flag bits
        // only when copying all fields
        if (!bDirtyFieldsOnly) {
            // Flags and derived state are carried only on a full copy. A dirty-only copy keeps the
            // target's flags, including its dirty-bit setting.
            targetVo.m_bFlags = m_bFlags;
        }

        // Copy the dirty field list
        // Copy this (even under dirty fields) - since the data copied is 
        // considered dirty.
        if (null == m_dirtyFields) {
            targetVo.m_dirtyFields = null;
        }
        else {
            // A separate map, so later marking on either vo does not affect the other. It is
            // copied in both modes because the copied data counts as dirty.
            targetVo.m_dirtyFields = new HashMap(m_dirtyFields);
        }

        // Copy additional derived state
        if (!bDirtyFieldsOnly) {
            additionalStateToCopy_(targetVo);
        }

        // return null value fields
        if (m_values == null) {
            targetVo.m_values  = null;
            return;
        }

        // Otherwise copy the values fields
        if (!bDirtyFieldsOnly) {
            targetVo.m_values = new HashMap(m_values.keySet().size());
        }
        else {
            targetVo.m_values = new HashMap(m_dirtyFields.keySet().size());
        }
        Iterator fields = null;

        // depending on the case get either all values or the dirty ones only
        if (!bDirtyFieldsOnly) {
            fields = m_values.keySet().iterator();
        }
        else {
            fields = m_dirtyFields.keySet().iterator();
        }

        // if field data exists copy it.
        if (fields != null) {
            while (fields.hasNext()) {
                Object field = fields.next();
                // Values go through copyDataObject. Simple types are cloned, CopyData values are
                // copied, and anything else, such as a nested List or VoBase, is shared with the
                // source, unlike clone().
                targetVo.m_values.put(field, copyDataObject(m_values.get(field)));
            }
        }
    }

    /**
     * <p/>
     * The user calls this to copy additional state of their derived class
     * when they need to. The base class imp does nothing.
     * <p/>
     *
     * @param target The value object to copy to.
     */
    protected void additionalStateToCopy_(VoBase target) {
        // do nothing by default
    }

    /**
     * <p/>
     * Merge the field values of this vo into the given vo.
     * <p/>
     *
     * @param targetVo The vo to merge into.
     * @param onlyDirtyFlds only copy the dirty fields of this obect.
     */
    protected void mergeData_(VoBase targetVo, boolean onlyDirtyFlds) {

        if (targetVo == null) {
            throw new IllegalArgumentException("The given target object is null");
        }
        if (this == targetVo) {
            return;
        }
        if (getClass() != targetVo.getClass()) {
            throw new IllegalArgumentException("The given class is of type " + targetVo.getClass().getName()
                    + "and this instance is of type " + getClass().getName());
        }

        //
        // Carry this vo's dirty marks over to the target for every field
        // held here; when merging all fields, clean ones are unmarked.
        //
        if (m_values != null) {

            // The target's own flags are still in force here, because they are overwritten only
            // below. A target with the dirty bit disabled returns null, and no marks are carried.
            Map tdirty = targetVo.getDirtyFields();
            if (tdirty != null) {

                Iterator iter = m_values.keySet().iterator();
                Object fld = null;
                while (iter.hasNext()) {
                    fld = iter.next();
                    if (checkFieldDirty((String)fld)) {
                        tdirty.put(fld, null);
                    }
                    else {
                        // A full merge unmarks fields that this vo holds clean. A dirty-only merge
                        // never removes marks from the target.
                        if (!onlyDirtyFlds) tdirty.remove(fld);
                    }
                }
                if (tdirty.isEmpty()) targetVo.m_dirtyFields = null;
            }
        }

        //
        // Don't copy the flags or state unless all fields are being copied!
        //
        if (!onlyDirtyFlds) {

            // set the target flag bits
            targetVo.m_bFlags = m_bFlags;

            // Copy additional derived state
            additionalStateToMerge_(targetVo);
        }

        //
        // Copy the field values over for all fields or just dirty ones
        //
        Iterator flds2merge = null;
        if (onlyDirtyFlds) {

            if (m_dirtyFields != null) 
                flds2merge = m_dirtyFields.keySet().iterator();
        }
        else {

            if (m_values != null)
                flds2merge = m_values.keySet().iterator();
        }
        if (flds2merge != null) {

            Map values =  targetVo.getValues();
            if  (values != null) {
                Object fld = null;
                while (flds2merge.hasNext()) {
                    fld = flds2merge.next();
                    // Fields held only by the target are kept; fields from this vo replace the
                    // target's values.
                    targetVo.getValues().put(fld, copyDataObject(m_values.get(fld)));
                }
            }
        }
    }

    /**
     * <p/>
     * The user calls this to merge additional state of their derived class
     * when they need to. The base class imp does nothing.
     * <p/>
     *
     * @param target The value object to copy to.
     */
    protected void additionalStateToMerge_(VoBase target) {
        // do nothing by default
    }

    /**
     * <p/>
     * Copy only the fields that exist in the given vo.
     * <p/>
     *
     * @param targetVo The vo to copy to.
     * @param onlyDirtyFlds only copy the dirty fields of this obect.
     */
    protected void copyOnlyFieldsInTarget_(VoBase targetVo, boolean onlyDirtyFlds) {

        if (targetVo == null) {
            throw new IllegalArgumentException("The given target object is null");
        }
        if (this == targetVo) {
            return;
        }
        if (getClass() != targetVo.getClass()) {
            throw new IllegalArgumentException("The given class is of type " + targetVo.getClass().getName()
                    + "and this instance is of type " + getClass().getName());
        }

        //
        // Collect the fields held by the target that this vo also holds
        // (or has marked dirty).
        //
        List flds2copy = new ArrayList();
        // Only keys already present in the target's values are written. Fields this vo lacks, or
        // does not have dirty in dirty-only mode, are left as they are.
        if (onlyDirtyFlds) {

            if (targetVo.m_values != null && m_dirtyFields != null) {

                Iterator iter = targetVo.m_values.keySet().iterator();
                Object fld = null;
                while (iter.hasNext()) {
                    fld = iter.next();
                    if (m_dirtyFields.containsKey(fld)) {
                        flds2copy.add(fld);
                    }
                }
            }
        }
        else {
            if (targetVo.m_values != null && m_values != null) {

                Iterator iter = targetVo.m_values.keySet().iterator();
                Object fld = null;
                while (iter.hasNext()) {
                    fld = iter.next();
                    if (m_values.containsKey(fld)) {
                        flds2copy.add(fld);
                    }
                }
            }
        }

        //
        // Copy the field values over
        //
        if (flds2copy.size() > 0) {

            Iterator flditer = flds2copy.iterator();
            Map tValues =  targetVo.getValues();
            Map tDirty =  targetVo.getDirtyFields();

            Object fld = null;
            while (flditer.hasNext()) {
                fld = flditer.next();
                tValues.put(fld, copyDataObject(m_values.get(fld)));
                // The target's dirty mark for each copied field is made to match this vo's mark,
                // unless the target keeps no dirty fields.
                if (tDirty == null) {
                    continue;
                }
                if (checkFieldDirty((String)fld)) {
                    tDirty.put(fld,null);
                }
                else {
                    tDirty.remove(fld);
                }
            }
            if (tDirty != null && tDirty.isEmpty()) targetVo.m_dirtyFields = null;
        }
    }

    /**
     * <p/>
     * Clone the object and return a clone of it.
     * <p/>
     *
     * @return A returned clone of the value object.
     */
    public Object clone() {
        // Deep clone. One identity map per call maps each original to its clone, so shared objects
        // stay shared and cycles are rebuilt rather than followed forever.
        return cloneObjectImpl(this, new IdentityHashMap());
    }

    /**
     * <p/>
     * Return a new instance of the derived class used by clone()
     * <p/>
     */
    protected VoBase newInstance() {
        try {
            // Requires a public no-arg constructor. Any failure, including an exception thrown by
            // that constructor, yields null.
            Constructor makeThis = getClass().getConstructor((Class[]) null);
            VoBase target = (VoBase) makeThis.newInstance((Object[]) null);
            return target;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * <p/>
     * The user calls this to copy additional state in their derived class
     * when they need to. The base class implementation does nothing.
     * <p/>
     *
     * @param clonedObject The vo to copy state to.
     */
    protected void additionalStateToClone_(VoBase clonedObject) {
        // do nothing by default
    }

    /**
     * <p/>
     * String representation useful for debugging and logging purposes.
     * <p/>
     *
     * @return The VO as a string.
     */
    public String toString() {
        return VoUtil.object2String(this, 1);
    }


    /**
     * <p/>
     * Returns the field value map, creating it if needed.
     * <p/>
     *
     * @return The field value map.
     */
    public HashMap valueMap_() {
        return getValues();
    }

    /**
     * <p/>
     * This method returns the VO flags to the user.
     *
     * @return The vo flag bits.
     */
    protected int getFlags_() {
        return m_bFlags;
    }

    /**
     * <p/>
     * Set the flag bits for the vo.
     *
     * @param flags The flag bits for the vo.
     */
    protected void setFlags_(int flags) {
        m_bFlags = flags;
    }

    /**
     * <p/>
     * Get the hashmap whose keys are the fields that have been
     * marked dirty in the VO, or null if none are.
     */
    protected HashMap getDirtyFields_() {
        return m_dirtyFields;
    }

    /**
     * <p/>
     * Gets the value of the specified Boolean field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return               False if the field is unset.
     */
    protected boolean getBooleanValue(String fieldName) {

        // Unset or null reads as false. A stored non-Boolean throws ClassCastException.
        Boolean b = (Boolean) getValue_(fieldName);

        if (null == b) {
            return false;
        }
        else {
            return b.booleanValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified Boolean field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param bVal       The value to set.
     */
    protected void setBooleanValue(String fieldName, boolean bVal) {

        Boolean b = new Boolean(bVal);
        setValue_(fieldName, b);
    }

    /**
     * <p/>
     * Gets the value of the specified byte field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return               The field value or zero if the field is unset.
     */
    protected byte getByteValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return (byte)0;
        }
        else {
            // Narrows any stored Number, for example an Integer 300 reads back as 44 (300 - 256).
            return num.byteValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified byte field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setByteValue(String fieldName, byte val) {

        // A byte field is held as a Short, so getObjectValue on it returns a Short, not a Byte.
        setValue_(fieldName, new Short((short)val));
    }

    /**
     * <p/>
     * Gets the value of the specified short field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return            Zero if the field is unset.
     */
    protected short getShortValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return (short)0;
        }
        else {
            // Narrows any stored Number, for example an Integer 70000 reads back as 4464 (70000 -
            // 65536).
            return num.shortValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified short field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setShortValue(String fieldName, short val) {

        setValue_(fieldName, new Short(val));
    }


    /**
     * <p/>
     * Gets the value of the specified int field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                Zero if the field is unset.
     */
    protected int getIntValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return 0;
        }
        else {
            return num.intValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified int field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setIntValue(String fieldName, int val) {

        setValue_(fieldName, new Integer(val));
    }


    /**
     * <p/>
     * Gets the value of the specified long field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                Zero if the field is unset.
     */
    protected long getLongValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return 0;
        }
        else {
            return num.longValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified long field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setLongValue(String fieldName, long val) {

        setValue_(fieldName, new Long(val));
    }

    /**
     * <p/>
     * Gets the value of the specified float field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                Zero if the field is unset.
     */
    protected float getFloatValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return 0;
        }
        else {
            return num.floatValue();
        }
    }

    /**
     * <p/>
     * Sets the value of the specified float field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setFloatValue(String fieldName, float val) {

        setValue_(fieldName, new Float(val));
    }

    /**
     * <p/>
     * Gets the value of the specified double field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                Zero if the field is unset.
     */
    protected double getDoubleValue(String fieldName) {

        Number num = (Number)getValue_(fieldName);

        if (num == null) {
            return 0;
        }
        else {
            return num.doubleValue();
        }
    }

    /**
     *
     * <p/>
     * Sets the value of the specified double field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setDoubleValue(String fieldName, double val) {

        setValue_(fieldName, new Double(val));
    }

    /**
     * <p/>
     * Gets the value of the specified BigDecimal field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                Zero if the field is unset.
     */
    protected BigDecimal getDecimalValue(String fieldName) {

        // Any stored value other than a BigDecimal, such as a Double, throws ClassCastException.
        BigDecimal bigDec = (BigDecimal)getValue_(fieldName);

        if (bigDec == null) {
            // A fresh zero with scale 0 is built on each call for an unset field. It is not stored
            // and does not mark the field dirty.
            return new BigDecimal(0.0);
        }
        else {
            return bigDec;
        }
    }

    /**
     * <p/>
     * Sets the value of the specified BigDecimal field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setDecimalValue(String fieldName, BigDecimal val) {

        setValue_(fieldName, val);
    }

    /**
     * <p/>
     * Gets the value of the specified String field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                null if the field is unset.
     */
    protected String getStringValue(String fieldName) {

        return (String)getValue_(fieldName);
    }

    /**
     * <p/>
     * Sets the value of the specified string field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setStringValue(String fieldName, String val) {

        setValue_(fieldName, val);
    }

    /**
     * <p/>
     * Gets the value of the specified Date field; a Calendar value is
     * converted to its Date.
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     *
     * @return                null if the field is unset.
     */
    protected Date getDateValue(String fieldName) {

        Object obj = getValue_(fieldName);

        // A Calendar is returned as its Date. Any other non-Date value throws ClassCastException.
        if (obj instanceof Calendar) {
            return ((Calendar)obj).getTime();
        }
        return (Date)obj;
    }

    /**
     * <p/>
     * Sets the value of the specified date field.
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned
     * @param val        The value to set.
     */
    protected void setDateValue(String fieldName, Date val) {

        setValue_(fieldName, val);
    }

    /**
     * <p/>
     * Gets the value of the specified Object field
     * <p/>
     *
     * @param fieldName  The name of the field whose value is to be returned.
     *
     * @return           null if the field is unset.
     */
    protected Object getObjectValue(String fieldName) {

        return getValue_(fieldName);
    }

    /**
     * <p/>
     * Sets the value of the specified Object field.
     * <p/>
     *
     * @param fieldName   The name of the field whose value is to be returned
     * @param value       The value to set.
     */
    protected void setObjectValue(String fieldName, Object value) {

        setValue_(fieldName, value);
    }


    /**
     * <p/>
     * Determines if the specified field is empty.
     * <p/>
     *
     * @param fieldName  The name of the field to test for empty.
     *
     * @return True if the field is empty.
     */
    protected boolean isEmpty(String fieldName) {

        // Only null counts as empty: an unset field or one set to null. An empty String is not
        // empty.
        if (null == getValue_(fieldName)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * <p/>
     * Sets the value for a field in the hashmap and marks it dirty
     * unless the dirty bit is disabled.
     * <p/>
     *
     * @param field The name of the field to set.
     * @param value The value to set for the field.
     */
    public void setValue_(String field, Object value) {

        getValues().put(field, value);

        // The value is stored even when it is null. The key stays present, and containsField_ then
        // returns true.
        if (!isDirtyBitDisabled()) {
            getDirtyFields().put(field, null);
        }

    }

    /**
     * <p/>
     * Returns the value with the corresponding field out of the hashmap
     * <p/>
     *
     * @param field The name of the field to retrieve.
     *
     * @return The value for the given field.
     */
    public Object getValue_(String field) {

        // Even a read creates the value map when it is missing.
        return getValues().get(field);
    }

    /**
     * <p/>
     * Get the hashmap which contains fields that have been
     * marked dirty in the VO, creating it if needed.
     * Returns null if the dirty bit is disabled.
     */
    private HashMap getDirtyFields() {

        // Returns null when tracking is off, so every caller must test isDirtyBitDisabled or null
        // first.
        if (isDirtyBitDisabled()) {
            return null;
        }

        if (null == m_dirtyFields) {
            m_dirtyFields = new HashMap(INITIAL_HASHMAP_CAPCITY);
        }
        return m_dirtyFields;
    }

    /**
     * <p/>
     * Returns the field value map, creating it if needed.
     * <p/>
     *
     * @return The field value map.
     */
    private HashMap getValues() {

        if (null == m_values) {
            m_values = new HashMap(INITIAL_HASHMAP_CAPCITY);
        }
        return m_values;
    }

    /**
     * Returns whether the VOBASE_noDirtyBit bit for the VO is set.
     * @return True if the VOBASE_noDirtyBit is set.
     */
    private boolean isDirtyBitDisabled() {
        // While the bit is set, setValue_ and markFieldDirty record nothing. Marks made earlier
        // stay, and can still be cleaned.
        return (0 != (m_bFlags & VOBASE_noDirtyBit));
    }

    /**
     * <p/>
     * This function makes a clone of a value.
     * <p/>
     *
     * @param val The value to clone.
     * @param mCloned An identity map of already cloned values to their clones, so that
     *                an object shared by several values, or referenced in a cycle,
     *                is cloned only once and the clones share it as well.
     * @return The cloned value.
     */
    private static Object cloneObjectImpl(Object val, Map mCloned) {

        // Don't try to clone no thing, we tried.
        if (val == null) return null;
        
        // alredy cloned?
        if (mCloned.containsKey(val)) {
          // Returns the clone made earlier for this same instance, so two references to one object
          // still point to one object in the copy.
          return mCloned.get(val);
        }
        
        // clone it
        // Our return var
        Object retVal = null;

        // Arrays
        if (val.getClass().isArray()) {
            retVal = cloneArray(val, mCloned);
        }
        // is list?
        else if (val instanceof List) {
            retVal = cloneList(((List) val), mCloned);
        }
        // is map?
        else if (val instanceof Map) {
            retVal = cloneMap(((Map) val), mCloned);
        }
        // is VoBase?
        else if (val instanceof VoBase) {
            retVal = cloneVoBase(((VoBase) val), mCloned);
        }
        // if its a simple type...
        else if (ConvertType.isSimpleType(val.getClass())) {
            // Simple values are cloned on each occurrence and are not recorded in mCloned.
            retVal = cloneSimpleType_(val);
        }
        else if (val instanceof Cloneable) {
            // Call clone with reflection
            Method cloneMethod;
            try {
                cloneMethod = val.getClass().getMethod("clone", (Class[]) null);
                retVal = cloneMethod.invoke(val, (Object[]) null);
                // Recorded only after clone() returns. A clone() that throws leaves the original
                // shared by reference.
                mCloned.put(val, retVal);
            } catch (Exception e) {
                // simply, can't clone this
                retVal = val; // Give up, copy the (shallow) reference to it.
            }
        }
        else {
            retVal = val;
        }
        // return...
        return retVal;
    }

    /**
     * <p/>
     * Clones an array using reflection.
     * <p/>
     *
     * @param vObjectArr The array to clone.
     * 
     * @return The cloned array.
     */
    private static Object cloneArray(Object vObjectArr, Map mCloned) {
        // check input
        if (vObjectArr == null) {
            return null;
        }
        if (!vObjectArr.getClass().isArray()) {
            // this?! this is impossible!
            return null;
        }
        // get type
        Class cls = vObjectArr.getClass().getComponentType();
        // allocate array
        int nLength = Array.getLength(vObjectArr);
        // The component type is kept, so an int[] clones to an int[]. Array.set unboxes the cloned
        // elements.
        Object newArray = Array.newInstance(cls, nLength);
        
        // Registered before the elements are cloned, so an element that refers back to this array
        // resolves to the new array.
        mCloned.put(vObjectArr, newArray);
        
        // clone every elm
        for (int nIndex = 0; nIndex < nLength; ++nIndex) {
            Array.set(newArray, nIndex, cloneObjectImpl(Array.get(vObjectArr, nIndex), mCloned));
        }
        return newArray;
    }

    /**
     * <p/>
     * Clone a list object.
     * <p/>
     *
     * @param vList The list to clone.
     * 
     * @return The new list object that was cloned.
     */
    private static List cloneList(List vList, Map mCloned) {
        // check input
        if (vList == null) {
            return null;
        }
        // make new list
        List newList = (List) VoClass.newInstance(vList.getClass());
        // put the content
        
        mCloned.put(vList, newList);
        
        Iterator iter = vList.iterator();
        while (iter.hasNext()) {
            newList.add(cloneObjectImpl(iter.next(), mCloned));
        }
        return newList;
    }

    /**
     * <p/>
     * Clone the contents of a given map.
     * <p/>
     *
     * @param vMap The given map to clone.
     * 
     * @return A clone of the contents of the given map.
     */
    private static Map cloneMap(Map vMap, Map mCloned) {
        // check input
        if (vMap == null) {
            return null;
        }
        // make new map
        Map newMap = (Map) VoClass.newInstance(vMap.getClass());
        // put the content
        
        mCloned.put(vMap, newMap);
        
        Iterator iter = vMap.keySet().iterator();
        Object key = null;
        while (iter.hasNext()) {
            key = iter.next();
            // Keys are reused as they are; only values are cloned.
            newMap.put(key, cloneObjectImpl(vMap.get(key), mCloned));
        }
        return newMap;
    }

    /**
     * <p/>
     * Clone a VO base object and return it.
     * <p/>
     *
     * @param vVoBase The VO base object to clone.
     * @param mCloned used to hold the objects already cloned.
     * @return The clone of the value object passed in.
     */
    private static VoBase cloneVoBase(VoBase vVoBase, Map mCloned) {
        // check input
        if (vVoBase == null) {
            return null;
        }
        // make new VoBase
        VoBase newVoBase = vVoBase.newInstance();
        
        // Registered before any state is copied so cycles back to this vo resolve to the new one.
        // When newInstance failed, null is registered, so later references to this vo also clone
        // to null. The subclass hook runs before the flags, dirty marks and values are set, and
        // those fields are overwritten afterwards. Transient marks are not cloned.
        mCloned.put(vVoBase, newVoBase);
        
        // newInstance returns null when the class can't be instantiated
        if (newVoBase == null) return null;
        // derived class clone opertion
        vVoBase.additionalStateToClone_(newVoBase);
        // set flags
        newVoBase.m_bFlags = vVoBase.m_bFlags;
        // clone dirty fields
        newVoBase.m_dirtyFields = (HashMap) cloneObjectImpl(vVoBase.m_dirtyFields, mCloned);
        // clone the values
        newVoBase.m_values = (HashMap) cloneObjectImpl(vVoBase.m_values, mCloned);
        // clone on
        return newVoBase;
    }

    /**
     * <p/>
     * Clones a simple value of one of the types:
     *
     *  BigDecimal, Boolean, Byte, Date, Long, Double,
     *  Float, Integer, Short, String, Calendar, Character.
     *
     * Returns null for any other type.
     * <p/>
     *
     * @param val The value to clone.
     *
     * @return A clone of the given value.
     */
    protected static Object cloneSimpleType_(Object val) {
        if (val == null) {
            return null;
        }
        Object retVal = null;

        if (val instanceof BigDecimal) {
            // Rebuilding from the string keeps both digits and scale, for example 1.50 stays 1.50
            // with scale 2.
            retVal = new BigDecimal(((BigDecimal) val).toString());
        }
        else if (val instanceof Boolean) {
            retVal = new Boolean(((Boolean) val).booleanValue());
        }
        else if (val instanceof Byte) {
            retVal = new Byte(((Byte) val).byteValue());
        }
        else if (val instanceof Date) {
            // Date and Calendar are mutable, so a copy is needed rather than a shared reference.
            retVal = ((Date) val).clone();
        }
        else if (val instanceof Long) {
            retVal = new Long(((Long) val).longValue());
        }
        else if (val instanceof Double) {
            retVal = new Double(((Double) val).doubleValue());
        }
        else if (val instanceof Float) {
            retVal = new Float(((Float) val).floatValue());
        }
        else if (val instanceof Integer) {
            retVal = new Integer(((Integer) val).intValue());
        }
        else if (val instanceof Short) {
            retVal = new Short(((Short) val).shortValue());
        }
        else if (val instanceof String) {
            retVal = new String((String) val);
        }
        else if (val instanceof Calendar) {
            retVal = ((Calendar) val).clone();
        }   
        else if (val instanceof Character) {       	
        	retVal = new Character(((Character) val));        	
        }

        return retVal;
    }

    /**
     * <p/>
     * Copies a value for copyData: simple types are cloned, CopyData
     * values are copied and anything else is shared by reference.
     * <p/>
     *
     * @param val The value to clone.
     *
     * @return The cloned value.
     */
    private Object copyDataObject(Object val) {
        Object retVal = null;
        if (val == null) {
            return null;
        }
        // simple type?
        if (ConvertType.isSimpleType(val.getClass())) {
            retVal = cloneSimpleType_(val);
        }
        // is copy data?
        else if (val instanceof CopyData) {
            CopyData cd = (CopyData) val;
            retVal = cd.copyData();
        }
        // leave it as is using a reference version of it...
        else {
            retVal = val;
        }
        return retVal;
    }

    /**
     * <p/>
     * Returns additional state to print for debugging.
     * Users can override this method in their derived class if they need
     * the additional state debugging info. The base implementation returns null.
     * <p/>
     *
     * @return a map containing formatted debugging text.
     */
    public Map additionalStateToPrint_() {
        return null;
    }

    /**
     * <p/>
     * Moves this vo's state to the target and resets this vo.
     * <p/>
     
     * @param target The target to move data to.
     */
    protected void moveDataAndClear_(VoBase target) {

        // The same map instances are handed over, not copies. reset then nulls this vo's
        // references, so the two never share them.
        target.m_bFlags = m_bFlags;
        target.m_dirtyFields = m_dirtyFields;
        target.m_transientFields = m_transientFields;
        target.m_values = m_values;

        reset();
    }

    /**
     * <p/>
     * Reset does not mark dirty, it just sets the object graph
     * to null as if the VO runtime had never been called.
     * Use this method to break the object graph of the VO
     * and start over.
     * <p/>
     */
    protected void reset() {

        // Zero flags clear VOBASE_noDirtyBit, so dirty tracking is active again after a reset.
        m_bFlags = 0;
        m_dirtyFields = null;
        m_transientFields = null;
        m_values = null;
    }

    /**
     * <p/>
     * Get the objects hash code.
     * <p/>
     *
     * @return This objects hash code.
     */
    public int hashCode() {
        return hashCodeImpl(this, new IdentityHashMap());
    }
    
    /**
     * Must stay consistent with equals: flags, values and additionalHashCode_ feed in, while dirty
     * and transient marks do not. A subclass that overrides additionalStateToCompare_ must fold
     * the same state into additionalHashCode_.
     */
    private static int hashCodeImpl(final Object value, final Map mVisited) {
        if (value == null) return HashCodeUtil.hash(23, value);
        if (mVisited != null && (value.getClass().isArray() || value instanceof List || 
                value instanceof VoBase ||value instanceof Map)) {
            // mVisited holds only the containers on the current path, and each one is removed
            // again when its hash is done. A cycle back to an ancestor contributes 23. A container
            // reached twice without a cycle hashes the same both times.
            if (mVisited.containsKey(value))  return 23; else mVisited.put(value, "");   
            }
        int nHashCode = 0;
        if (value.getClass().isArray()) {
            nHashCode = hash(value, mVisited);
        } else if (value instanceof List) {
            nHashCode = hash(((List)value).toArray(), mVisited);
        } else if (value instanceof Map) {
            nHashCode = hash((Map)value, mVisited);
        } else if (value instanceof VoBase) {
            nHashCode = hash((VoBase)value, mVisited);
        } else {
            nHashCode = value.hashCode();
        }
        if (mVisited != null) mVisited.remove(value);
        return nHashCode;
    }
    
    /**
     * PRIVATE: Hash code for an array of objects.
     * @param array - the array of object to calculate a hash code
     * 
     * @return The hash code for the array of objects.
     */
    private static int hash(final Object array, final Map mVisited) {
        if (array == null) return HashCodeUtil.hash(23, null);
        int nHashCode = 23;
        int nLength = Array.getLength(array);
        for (int nIndex = 0; nIndex < nLength; ++nIndex) {
            // Position-dependent, matching the in-order element comparison in equals.
            nHashCode = HashCodeUtil.hash(nHashCode, hashCodeImpl(Array.get(array, nIndex), mVisited));
        }
        return nHashCode;
    }
    
    /**
     * PRIVATE: Hash code for map of object.
     * @param map - the map of objects to calculate a hash code
     * 
     * @return The hash code for all the map's key/value objects.
     */
    private static int hash(final Map map, final Map mVisited) {
        if (map == null) return HashCodeUtil.hash(23, null);
        int nHashCode = 23;
        Iterator iter = map.entrySet().iterator();
        Map.Entry entry = null;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            // Entry hashes are summed, so the result does not depend on iteration order. Two equal
            // HashMaps can iterate differently. Keys are hashed without cycle tracking.
            nHashCode += hashCodeImpl(entry.getKey(), null) ^ hashCodeImpl(entry.getValue(), mVisited);
        }
        return nHashCode;
    }
    
    /**
     * PRIVATE: Hash code for a vobase object.
     * @param vobase - the vobase object to calculate a hash code from.
     * 
     * @return The hash code for the vobase object.
     */
    private static int hash(final VoBase vobase, final Map mVisited) {
        if (vobase == null) return HashCodeUtil.hash(23, null);
        int nHashCode = 23;
        nHashCode = HashCodeUtil.hash(nHashCode, vobase.m_bFlags);
        nHashCode = HashCodeUtil.hash(nHashCode, hashCodeImpl(vobase.m_values, mVisited));
        nHashCode = HashCodeUtil.hash(nHashCode, vobase.additionalHashCode_());
        return nHashCode;
    }
    
    /**
     * Provides the simpler child vo the ability to provide additional hash code calculations.
     * @return Value to add to the hash code as defined in the simpler vo.
     */
    protected int additionalHashCode_() {
        return 0;
    }

    /**
     * Return a list of field names.
     *
     * @return List with the field names.
     */
    public String[] getFieldNames()
    {
        // Includes fields set to null. Creates an empty value map when none exists.
        return (String[])valueMap_().keySet().toArray(new String[valueMap_().keySet().size()]);
    }


    /**
     * Checks if the VO has got a field with the declared name
     * @param fld - the field name to check.
     * @return true if the field exists, otherwise false
     */
    protected boolean containsField_(String fld) {
        if (m_values != null) {
            // Unlike getValue_, this does not create the value map.
            return m_values.containsKey(fld);
        }
        else {
            return false;
        }
    }

    // -------------------------------- VO state information -------------------------

    /**
     * <p/>
     * A map from field name to its transient flag.
     * If a key is not in the Map the field is not transient.
     * <p/>
     */
    protected Map<String, Boolean> m_transientFields = null;

    /**
     * <p/>
     * Indicate that the dirty bit is not to be used i.e. the user
     * doesnt care about dirty field support.
     * <p/>
     */
    public static final int VOBASE_noDirtyBit = 0x000000001;

    /**
     * <p/>
     * The following collection field holds values set using the
     * setValue_ method.
     * <p/>
     */
    private HashMap m_values = null;

    //
    // The map whose keys are the fields currently marked dirty.
    //
    private HashMap m_dirtyFields = null;

    //
    // Field describing the flags / lock state
    // of a VO instance.
    //
    private int m_bFlags = 0;
}
