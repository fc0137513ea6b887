/*
 * Converts value objects to and from trees and text, using the field lists that VoClass reports.
 * It builds XML Schema and sample XML from class field info, fills objects from a JDOM element or
 * a map, and turns objects back into element trees, sorted maps or indented debug text. It also
 * reads and writes quoted string tokens and serializes objects to bytes. Field info comes from
 * getFieldInfo as a flat array that alternates names and types. Output walks share an identity map
 * of visited objects, so shared or cyclic references reuse one child-node array. A Counter bounds
 * depth and node count for object2String, while the public tree and map outputs use the no-op
 * UnlimitedCounter.
 */
package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.Money;
import org.jdom.Element;
import mellano.core.vo.VoBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.omg.CORBA.StringHolder;

/**
 * @see mellano.core.vo.VoBase
 */ 

public final class VoUtil {

	/**
	 * Never instantiated; every member is static.
	 */
	private VoUtil() {
	}

    // ParamBlock is looked up dynamically; it may be absent at runtime
    private static Class s_ParamBlockClass;
    /**
     * Holds the no-argument _mapValue method of ParamBlock, which object2StringImpl invokes
     * reflectively to get a ParamBlock's entries.
     */
    private static Method s_ParamBlockMapValue;
    static {
        try {
            s_ParamBlockClass = Class.forName("mellano.core.vo.ParamBlock");
            // A null parameter-type array selects the no-argument overload.
            s_ParamBlockMapValue = s_ParamBlockClass.getMethod("_mapValue", null);
        }
        catch (Exception e) {
            // With the class left null, the val.getClass().equals(s_ParamBlockClass) test in
            // object2StringImpl is always false, so the ParamBlock branch is never taken.
            s_ParamBlockClass = null; // param block is not used
        }
    }

    /**
     * Uses the "xsd" prefix, a fresh type map and a full schema document with no indentation.
     */
    public static String getXsd(Class[] clsArr) {
		return getXsd(clsArr, null, null, true, 0);
	}

	public static String getXsd(Class[] clsArr, String namespacePrefix) {
		return getXsd(clsArr, namespacePrefix, null, true, 0);
	}

	/**
	 * Each class adds an input complexType and a response complexType. complexTypeMap records
	 * every type name already written, so passing one map to several calls keeps a type from being
	 * written twice. With bHeader false, only the schema's children are written, indented by tabs,
	 * so the text can be placed inside another schema.
	 */
	public static String getXsd(Class[] clsArr, String namespacePrefix,
								Map complexTypeMap,
								boolean bHeader, int tabs) {
		if (namespacePrefix==null || namespacePrefix.length()==0)
			namespacePrefix = "xsd";
		if (complexTypeMap==null)
			complexTypeMap = new HashMap();
		// The complexType elements that addXsdComplexType creates become children of this root, so
		// all types sit flat at schema level.
		CoreXmlWriter xwr = new CoreXmlWriter(null, namespacePrefix + ":schema", null);
		xwr.addAttr("xmlns:" + namespacePrefix, "http://www.w3.org/2001/XMLSchema");
		for (int i=0; i<clsArr.length; i++) {
			addXsdComplexType(xwr, clsArr[i], complexTypeMap, namespacePrefix, true);
			addXsdComplexType(xwr, clsArr[i], complexTypeMap, namespacePrefix, false);
		}
		StringWriter writer = new StringWriter(10000);
		try {

			if (bHeader)
				xwr.write(0, writer);
			else {
				ArrayList al = xwr.getChildren();
				for (int i = 0; i < al.size(); i++)
					((CoreXmlWriter) al.get(i)).write(tabs, writer);
			}
		} catch (Exception e) {
			throw new CoreRuntimeException(LStr.make("CORE_VO_WRITEFAILED"),
					e);
		}
		return writer.toString();
	}

	/**
	 * Declares the field as an element in the parent sequence, then makes sure its complexType
	 * exists at root level, so nested types are referenced by name and are not nested in the
	 * schema.
	 */
	private static void buildXsd(CoreXmlWriter root, CoreXmlWriter parent,
			Class voCls, String eleName, Map complexTypeMap, 
			String namespacePrefix, boolean bInput) {

		if (voCls == null)
			return;

		String typeName = getXsdTypeName(voCls, namespacePrefix, bInput);
		if (eleName == null)
			eleName = typeName;
		parent.createXsdChild(namespacePrefix + ":element", eleName, typeName,
				false, false);
		addXsdComplexType(root, voCls, complexTypeMap, namespacePrefix, bInput);
	}

	/**
	 * Simple types need no complexType. An array becomes a type holding one sequence of its
	 * component. Any other class becomes a sequence with one element per field, built through
	 * buildXsd.
	 */
	private static void addXsdComplexType(CoreXmlWriter root, Class voCls,
			Map complexTypeMap, String namespacePrefix, boolean bInput) {

		if (voCls == null || ConvertType.isSimpleType(voCls))
			return;

		String typeName = getXsdTypeName(voCls, namespacePrefix, bInput);
		if (complexTypeMap.containsKey(typeName)) // Already generated, return.
			return;

		// The name is recorded before any fields are visited, so a class that refers to itself,
		// directly or through other classes, stops at the containsKey check.
		complexTypeMap.put(typeName, null);
		CoreXmlWriter xwr = new CoreXmlWriter(root, namespacePrefix
				+ ":complexType");
		xwr.addAttr("name", typeName);
		// Example: for an output array of com.a.Foo the type is "_com.a.FooResp" and it holds
		// elements named "Foo" of type "com.a.FooResp"; the component's complexType is then added
		// by the recursive call.
		if (voCls.isArray()) {

			CoreXmlWriter seq = new CoreXmlWriter(xwr, namespacePrefix
					+ ":sequence");
			voCls = voCls.getComponentType();
			typeName = getXsdTypeName(voCls, namespacePrefix, bInput);
			seq.createXsdChild(namespacePrefix + ":element",
					getXsdElementName(voCls),
					getXsdTypeName(voCls, namespacePrefix, bInput), false,
					true);
			addXsdComplexType(root, voCls, complexTypeMap, namespacePrefix,
					bInput);
		} else {
			// field info from VoClass includes inherited fields
			VoClass voc = VoClass.findVoClass(voCls);
                        // Names sit at even indexes and types at odd ones, so the loop runs
                        // length/2 times.
                        Object[] fieldInfo = getFieldInfo(voc, bInput);
			if (fieldInfo.length > 0) {

				CoreXmlWriter seq = new CoreXmlWriter(xwr, namespacePrefix
						+ ":sequence");
                                for (int i=0; i<fieldInfo.length/2; i++) {
                                        Class paramType = (Class)fieldInfo[i*2+1];
                                        String fieldName = (String)fieldInfo[i*2]; 
					buildXsd(root, seq, paramType, fieldName,
							complexTypeMap, namespacePrefix, bInput);
				}
			}
		}
	}

	/**
	 * For each plain class it adds a request sample named by the class name and a response sample
	 * named with "Resp" appended. Arrays, simple types and nulls are skipped.
	 */
	public static String getXsdSample(Class[] clsArr, String rootTag, int tabs) {
		CoreXmlWriter xwr = new CoreXmlWriter(null, rootTag);

		for (int i = 0; i < clsArr.length; i++) {
			Class voCls = clsArr[i];

			if (voCls == null || voCls.isArray()
					|| ConvertType.isSimpleType(voCls))
				continue;

			buildXsdSample(xwr, voCls, voCls.getName(), true);
			buildXsdSample(xwr, voCls, voCls.getName() + "Resp", false);
		}

		StringWriter writer = new StringWriter(10000);
		try {
			xwr.write(tabs, writer);
		} catch (Exception e) {
			throw new CoreRuntimeException(LStr.make("CORE_VO_WRITEFAILED"),
					e);
		}
		return writer.toString();
	}

	/**
	 * The sample is built under a temporary "Temp" element and only that element's first child is
	 * written, so rootTag becomes the top element of the result.
	 */
	public static String getXsdSample(Class voCls, String rootTag, int tabs,
			boolean bInput) {
		CoreXmlWriter xwr = new CoreXmlWriter(null, "Temp");

		if (voCls == null || voCls.isArray() || ConvertType.isSimpleType(voCls))
			;
		else
			buildXsdSample(xwr, voCls, rootTag, bInput);

		StringWriter writer = new StringWriter(10000);
		try {
			((CoreXmlWriter) xwr.getChildren().get(0)).write(tabs, writer);
		} catch (Exception e) {
			throw new CoreRuntimeException(LStr.make("CORE_VO_WRITEFAILED"),
					e);
		}
		return writer.toString();
	}

	public static void buildXsdSample(CoreXmlWriter parent, Class voCls,
			String eleName, boolean bInput) {
		// last 0 is level number
		buildXsdSample(parent,null, null, null, voCls, eleName, bInput,0);
	}

	// depth limit to prevent StackOverflow
	private static final String PRINT_DEPTH_PROPERTY = "mellano.core.object2string.print.depth";
	/**
	 * Read once at class load from the system property, default 10. Sample building stops when
	 * depth is greater than it, and LimitedCounter reports it exceeded when depth is equal to or
	 * greater than it.
	 */
	private static final int DEPTH_LIMIT = Integer.getInteger(PRINT_DEPTH_PROPERTY,10).intValue();

	/**
	 * Arrays give two sample children of the component type to show repetition. Simple types get
	 * text from ConvertType.generateSampleXmlData, given the parent class and element. Other
	 * classes recurse into each field that isFieldValidForSampleXmlData accepts. Depth rises by
	 * one per level, so a class that contains itself still ends; with the default of 10, levels 0
	 * through 10 are written and the call at 11 returns.
	 */
	private static void buildXsdSample(CoreXmlWriter parent, Class parentVO,
                                                   String parentEleName, String fieldName,
                                                   Class voCls, String eleName, boolean bInput, int depth) {
		String typeName = null;
		if (voCls == null || depth > DEPTH_LIMIT)
			return;

		if (eleName == null)
			eleName = voCls.getName();

		if (voCls.isArray()) {

			CoreXmlWriter xwr = new CoreXmlWriter(parent, eleName);
			voCls = voCls.getComponentType();
			for (int i = 0; i < 2; i++)
				buildXsdSample(xwr, null, null, null, voCls,
					       getXsdElementName(voCls), bInput, depth+1);
		} else {

			if (ConvertType.isSimpleType(voCls)) {
				new CoreXmlWriter(parent, eleName,
					          ConvertType.generateSampleXmlData(parentVO,
									    bInput,
                                                                            eleName,
									    voCls,parentEleName));
			} else {
				CoreXmlWriter xwr = new CoreXmlWriter(parent, eleName);
				// field info from VoClass includes inherited fields (like those from VoBase)
				VoClass voc = VoClass.findVoClass(voCls);
                                Object[] fieldInfo = getFieldInfo(voc, bInput);
				for (int i = 0; i < fieldInfo.length/2; i ++) {
                                        String strName = (String)fieldInfo[i*2];
                                        Class type = (Class)fieldInfo[i*2+1];
					if (ConvertType.isFieldValidForSampleXmlData(voCls,
                                                                                     bInput,
										     strName, type,eleName))
						buildXsdSample(xwr, voCls, eleName,
							       strName, type, strName, 
							       bInput, depth+1);
				}
			}
		}
	}

	/**
	 * Wraps the JDOM element in a TreeNode, so XML input and map input share one population walk.
	 */
	public static void setInputs(CoreSession session, Object Vo, Element input) {
		ElementTreeNode node = new ElementTreeNode(input);
		setInputs(session, Vo, (TreeNode) node);
	}

	/**
	 * The factory node serves only to create nodes. The result is a new element named eleName with
	 * one child per output field. There is no depth or size cutoff; cycles are handled by the
	 * identity map.
	 */
	public static Element getOutputs(String eleName, Object Vo) {
		ElementTreeNode factory = new ElementTreeNode(new Element(eleName));
		TreeNode[] nodes = getOutputs(factory, Vo, false,
                                              new IdentityHashMap(),
					      false,
					      UnlimitedCounter.INSTANCE);
		return ((ElementTreeNode) factory.newInstance(eleName, nodes))
				.getElement();
	}

	public static Element getOutputs(String eleName, Object Vo,
			boolean bSampleXmlData) {
		ElementTreeNode factory = new ElementTreeNode(new Element(eleName));
		TreeNode[] nodes = getOutputs(factory, Vo, bSampleXmlData,
				                      new IdentityHashMap(),
									  false,
				 					  UnlimitedCounter.INSTANCE);
		return ((ElementTreeNode) factory.newInstance(eleName, nodes))
				.getElement();
	}

	/**
	 * The map is wrapped as a TreeNode named "root" and walked like XML input.
	 */
	@SuppressWarnings("unchecked")
	public static void setInputs(CoreSession session, Object Vo, Map inputs) {
		MapTreeNode node = new MapTreeNode("root", inputs);
		setInputs(session, Vo, (TreeNode) node);
	}

	/**
	 * Builds the node tree first, then flattens it into a TreeMap, so the keys come back sorted by
	 * field name. A null Vo, a simple value or an array gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	private static Map getOutputs(Object Vo, boolean bHideTransFlds, Counter counter) {
		MapTreeNode factory = new MapTreeNode("root", null);
		// checking if a Vo has already been processed
		IdentityHashMap oMap = new IdentityHashMap();
		TreeNode[] nodes = getOutputs(factory, Vo, false, oMap, bHideTransFlds, counter);

		TreeMap map = new TreeMap();
		if (nodes == null)
			return map;
		// The identity map from tree building is emptied and handed to writeToMap for its own
		// pass.
		oMap.clear();
		// Skipped fields leave trailing null slots, because getOutputs fills slots only for built
		// nodes, so the loop stops at the first null.
		for (int i = 0; i < nodes.length && nodes[i] != null; i++)
			((MapTreeNode) nodes[i]).writeToMap(nodes[i].getName(), map, oMap);
		return map;
	}

	public static Map getOutputs(Object Vo) {
		return getOutputs(Vo,false,UnlimitedCounter.INSTANCE);
	}

	/**
	 * The lead string starts with a newline plus four spaces per tab, and each nesting level adds
	 * four more. A new LimitedCounter per call caps depth and total size.
	 */
	public static String object2String(Object val, int tabs) {
		return object2String(val,tabs,false);
	}

	@SuppressWarnings("unchecked")
	public static String object2String(Object val, int tabs,
			boolean bHideTransFlds) {
		StringBuilder buf = new StringBuilder("\n");
		for (int i = 0; i < tabs; i++)
			buf.append("    ");
		buf = object2StringImpl(val, buf.toString(), new HashMap(), bHideTransFlds, new LimitedCounter());
		return buf.toString();
	}

	private static final String PRINT_PRIMITIVE_ARRAY_TRUNCATE_PROPERTY = "mellano.core.object2string.array.truncate";
	/**
	 * Read once at class load, default 25. primArray2String treats a value of zero or less as 25.
	 */
	private static final int ARRAY_TRUNCATE_LIMIT = Integer.getInteger(PRINT_PRIMITIVE_ARRAY_TRUNCATE_PROPERTY,25).intValue();

	@SuppressWarnings("unchecked")
	private static StringBuilder object2StringImpl(Object val, String lead, Map obMap, boolean bHideTransFlds, Counter counter) {
		if (val == null) {
			return new StringBuilder("<null>");
		}

		String strKey = val.getClass().getName() + "@"
				+ System.identityHashCode(val);

		if (obMap.get(strKey) != null) {
			return new StringBuilder((String) obMap.get(strKey));
		}
		// Ids count in the order first seen, for example the third recorded container prints as
		// "java.util.ArrayList@3".
		String id = val.getClass().getName() + "@" + (obMap.size() + 1);
		String name = id;
		StringBuilder buf = new StringBuilder();
		Iterator itr = null;
		Iterator itr2 = null;
		Iterator itr3 = null;
		if (val instanceof Collection)
			itr = ((Collection) val).iterator();
		else if (val instanceof Map) {
			itr = ((Map) val).entrySet().iterator();
		} else if (val instanceof VoBase) {
			VoBase vobase = (VoBase) val;
			// strip transient values on a copy of the value map
			HashMap valueMap = vobase.valueMap_();
			// The value map is copied first, so stripping transient fields leaves the VoBase's own
			// map untouched.
			if (bHideTransFlds) {
				valueMap = new HashMap(valueMap);
				vobase.stripTransientFields(valueMap, null);
			}
			itr = valueMap.entrySet().iterator();
			Map map = vobase.additionalStateToPrint_();
			if (map != null) {
				itr2 = map.entrySet().iterator();
			}
			Set<String> trFlds = vobase.getTransientFields();
			if (trFlds != null && trFlds.size()>0) {
				Map<String, String> trMap = new HashMap<String, String>();
				trMap.put("TransientFields", trFlds.toString());
				itr3 = trMap.entrySet().iterator();
			}
		} else if (val.getClass().equals(s_ParamBlockClass)) {
                try {
                        // ParamBlock is accessed via reflection
                        itr = ((Map)s_ParamBlockMapValue.invoke(val, null)).entrySet().iterator();
                }
                catch (Exception e) {
			// ignore errors
                }
        } else if (val.getClass().isArray()) {
			// Arrays print with no name and are never put in obMap, so an array met twice prints
			// in full twice. A primitive array becomes one string that later prints quoted. An
			// empty one gives null, which prints as null.
			name = "";
			if (ConvertType.isPrimitiveType(val.getClass().getComponentType().getName()))
				val = primArray2String(val);
			else
				itr = Arrays.asList((Object[]) val).iterator();

        } else if (!ConvertType.isSimpleType(val.getClass()) &&
			   !isNoDescendType(val.getClass())) {
			// The same counter and hide flag pass into the map conversion, so its nesting also
			// counts toward the limits.
			itr = getOutputs(val,bHideTransFlds,counter).entrySet().iterator();
		}

		if (itr != null) {
			if (name.length() > 0)
				obMap.put(strKey, id);
			buf.append(name + " {");
			// Past the depth limit, the contents are replaced by the iterator's class and hash,
			// and the braces still match.
			if (!counter.depthExceeded()) {
				counter.incrDepth();
				buf.append(iterator2StringImpl(itr, lead, obMap, bHideTransFlds, counter));
				if (itr2 != null) buf.append(iterator2StringImpl(itr2, lead, obMap, bHideTransFlds, counter));
				if (itr3 != null) buf.append(iterator2StringImpl(itr3, lead, obMap, bHideTransFlds, counter));
				counter.decrDepth();
			}
			else {
				buf.append(itr.getClass().getName()+"@"+itr.hashCode());
			}
			buf.append(lead + "}");
		} else if (val instanceof String) {
			buf.append("\"" + val + "\"");
		} else if (val instanceof Date || val instanceof Calendar
				|| val instanceof TimeZone) {
			// Dates, calendars and time zones print through ConvertType's string conversion
			// instead of toString.
			buf.append(ConvertType.convert(null, val, String.class));
		} else {
			buf.append(String.valueOf(val));
		}
		return buf;
	}

	@SuppressWarnings("unchecked")
	private static String iterator2StringImpl(Iterator itr, String lead,
			Map obMap,boolean bHideTransFlds,
                                Counter counter) {
		if (itr == null)
			return "";
		StringBuilder buf = new StringBuilder();
		int i = 1;
		while (itr.hasNext()) {
			Object val = itr.next();
			String key;
			if (val instanceof Map.Entry) {
				key = ((Map.Entry) val).getKey().toString();
				val = ((Map.Entry) val).getValue();
			} else
				key = "[" + i + "]";
			i++;
			buf.append(lead).append(key).append("=").append(
					object2StringImpl(val, lead + "    ", obMap,bHideTransFlds,counter));
		}
		return buf.toString();
	}

	/**
	 * The array is as long as the node's children. Nested arrays recurse on the inner component,
	 * simple elements are converted with the session, and objects are created and filled through
	 * setInputs.
	 */
	private static Object buildArrayFromInput(CoreSession session,
			Class componentType, TreeNode input) {
		TreeNode[] nodes = input.getChildren();

		Object ret = Array.newInstance(componentType, nodes.length);

		for (int j = 0; j < nodes.length; j++) {
			Object eleObj;
			if (componentType.isArray()) {
				eleObj = buildArrayFromInput(session,componentType.getComponentType(),nodes[j]);
			} else if (ConvertType.isSimpleType(componentType)) {
				eleObj = ConvertType.convert(session, nodes[j].getValue(),
						componentType);
			} else {
				eleObj = VoClass.newInstance(componentType);
				setInputs(session, eleObj, nodes[j]);
			}

			Array.set(ret, j, eleObj);
		}
		return ret;
	}

	/**
	 * Only child names for which VoClass gives a setter parameter type are applied; others are
	 * ignored. Simple values go to the setter exactly as node.getValue() returns them, while array
	 * elements are converted in buildArrayFromInput. A nested object is fully filled before its
	 * setter is called. A null, simple or array target returns at once.
	 */
	private static void setInputs(CoreSession session, Object Vo,
			TreeNode input) {
		if (Vo == null || ConvertType.isSimpleType(Vo.getClass())
				|| Vo.getClass().isArray())
			return;
		TreeNode[] nodes = input.getChildren();

		VoClass voc = VoClass.findVoClass(Vo.getClass());
		for (int i = 0; i < nodes.length; i++) {
			TreeNode node = nodes[i];
			String name = node.getName();
			Class paramType;
			if ((paramType = voc.getParamType(name, true)) != null) {
				Object val;
				
				if (paramType.isArray()) {
					val = buildArrayFromInput(session, paramType
							.getComponentType(), node);
				} else if (ConvertType.isSimpleType(paramType)) {
					val = node.getValue();
				} else {
					val = VoClass.newInstance(paramType);
					setInputs(session, val, node);
				}
				voc.invokeSetter(session, Vo, name, val);
			}
		}
	}

	/**
	 * Returns null for a null, simple or array Vo. An object already in oMap returns the same node
	 * array, which may still be filling when a cycle leads back to it. Fields come from one of two
	 * sources, explained below.
	 */
	@SuppressWarnings("unchecked")
	private static TreeNode[] getOutputs(TreeNode factory, Object Vo,
			boolean bSampleXmlData, Map oMap,boolean bHideTransFlds,Counter counter) {

		Class voCls = Vo != null ? Vo.getClass() : null;
		if (Vo == null || ConvertType.isSimpleType(voCls)
				|| Vo.getClass().isArray())
			return null;

		TreeNode[] tns = (TreeNode[]) oMap.get(Vo);
		if (tns != null)
			return tns;

		boolean bGeneric = false;
		VoClass voc = VoClass.findVoClass(voCls);
                Object[] fieldInfo = getFieldInfo(voc, false);

		Map<String,Class> fieldInfoMap = new HashMap<String,Class>();
		// Example: if VoBase itself gives three names, a length of 6 means the subclass declares
		// no fields, so names come from the live value map. A null value's type is taken as
		// String.
		if (Vo instanceof VoBase && fieldInfo.length == getVoBaseGetters().size()*2) {
            // Vo has no fields beyond those of VoBase:
            // take names and types from VoBase.valueMap_
            VoBase vob = (VoBase) Vo;
            Map map = vob.valueMap_();
            Iterator itr = map.entrySet().iterator();
            while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				String fldName = (String)entry.getKey();
				// strip transient values
				if (bHideTransFlds && vob.checkFieldTransient(fldName))
					continue;
				Class fldType;
				if (entry.getValue()==null)
					fldType = String.class;
				else
					fldType = entry.getValue().getClass();

				fieldInfoMap.put(fldName, fldType);
			}
			bGeneric = true;
		}
		else {
          // Names sit at even indexes; the i++ inside the body moves i to the matching type.
          for(int i = 0; i < fieldInfo.length; i++) {
 			String fldName = (String)fieldInfo[i++];
			// Ignore VoBase fields if present and transient fields
			if (Vo instanceof VoBase && (getVoBaseGetters().contains(fldName) ||
				(bHideTransFlds && ((VoBase)Vo).checkFieldTransient(fldName))))
				continue;
			Class fldType = (Class)fieldInfo[i];
			fieldInfoMap.put(fldName, fldType);
		  }
		}

		TreeNode[] nodes = new TreeNode[fieldInfoMap.size()];
		// Registered before children are built, so a child that refers back to this object gets
		// this same array.
		oMap.put(Vo, nodes);

		int i=0;
		boolean bBuildOutputNode=true;
		Iterator<Map.Entry<String,Class>> iter = fieldInfoMap.entrySet().iterator();
		// Depth rises once per object level; buildOutputNode checks it before descending into a
		// plain object.
		counter.incrDepth();
		while (iter.hasNext()) {
			Map.Entry<String,Class> entry = iter.next();
			String fldName = entry.getKey();
			Class fldType = entry.getValue();

			bBuildOutputNode=true;
			if ( bSampleXmlData && !ConvertType.isFieldValidForSampleXmlData(voCls,
											   false, fldName, fldType,voCls.getName())) {
				bBuildOutputNode=false;
			}
			Class paramType = voc.getParamType(fldName,false);
			// Fields whose getter type is a no-descend type, such as Money or a JDBC connection,
			// are left out entirely.
			if (isNoDescendType(paramType)) bBuildOutputNode=false;
			if (bBuildOutputNode) {
                                Object fldVal = null;
                                if (!bGeneric) {
                                    try {
                            	        // A field whose getter throws CoreRuntimeException is
                            	        // skipped and uses no slot.
                            	        fldVal = voc.invokeGetter(Vo, fldName);
                                    } catch (CoreRuntimeException e) {
					// ignore inaccessible public fields
                                        continue;
                                    }
                                } else {
                                    // Generic VoBase fields are read straight from the value map,
                                    // since there is no getter for them.
                                    fldVal = ((VoBase)Vo).getValue_(fldName);
                                }
				nodes[i++] = buildOutputNode(factory, fldName, fldVal,
                                                             bSampleXmlData, oMap, bHideTransFlds, 
                                                             counter);
			}
		}
		counter.decrDepth();
		return nodes;
	}
	
	// types whose contents are never descended into
	private static Class[] s_NoDescendClasses = new Class[] { Money.class,
		Locale.class,
		Class.class,
		ResultSet.class,
		DataSource.class,
		Connection.class,
		Format.class};

	/**
	 * True for any listed type or subtype, and for any class whose name starts with
	 * "org.hibernate". Null gives false. Such values are output as plain values, not walked.
	 */
	private static boolean isNoDescendType(Class cls) {
		if (cls != null) {
			for (int i = 0; i < s_NoDescendClasses.length; i++) {
				if (s_NoDescendClasses[i].isAssignableFrom(cls)) {
					return true;
				}
			}
			if (cls.getName().startsWith("org.hibernate")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The format is the component type, an index range, then the values, for example int[]{4,5,6}
	 * gives "int[0...2]=4,5,6" and a single element gives "int[0]=7". An empty array or a
	 * non-array gives null. When the array is longer than the limit, at most 10 values are shown,
	 * followed by ",..."; for example 30 ints with limit 25 show 10 values.
	 */
	private static String primArray2String(Object val) {
		if (!val.getClass().isArray()) return null;
		int nLength = Array.getLength(val);
		StringBuilder strbuf = new StringBuilder();
		if (nLength==0) return null;
		if (nLength==1) {
			strbuf.append(val.getClass().getComponentType()).append("[0]=");
		} else {
			strbuf.append(val.getClass().getComponentType()).append("[0...").append(nLength-1).append("]=");
		}
		int limit = ARRAY_TRUNCATE_LIMIT<=0 ? 25 : ARRAY_TRUNCATE_LIMIT;
		if (nLength>limit) {
			limit = Math.min(limit<10 ? limit : 10, nLength);
		} else {
			limit = nLength;
		}
		for(int i=0; i<limit; i++) {
			if (i>0) {
				strbuf.append(",");
			}
			strbuf.append(Array.get(val, i));
		}
		if (nLength>limit) {
			strbuf.append(",...");
		}
		return strbuf.toString();
	}


	@SuppressWarnings("unchecked")
	private static TreeNode buildOutputComplexNode(Object val, Map oMap,
			TreeNode factory, String name, boolean bSampleXmlData, boolean bHideTransFlds,
            Counter counter) {

		TreeNode[] childNodes = null;
		// A primitive array becomes one child holding its text, and that child is registered so a
		// repeated reference reuses it.
		if (val.getClass().isArray() && ConvertType.isPrimitiveType(val.getClass().getComponentType().getName())) {
			// primitive arrays are output as a single string value
			childNodes = new TreeNode[1];
			childNodes[0] = factory.newInstance(name,primArray2String(val));
			oMap.put(val, childNodes);
			return factory.newInstance(name, childNodes);
		}
		// The count is the array length, the collection size or the map's key count.
		int childNodesSize = getEffectiveChildNodeSize(val);

		childNodes = new TreeNode[childNodesSize];
		// Registered before children are built, so a collection that contains itself resolves to
		// this array.
		oMap.put(val, childNodes);

		Class clazz = ((val.getClass().isArray()) ? val.getClass()
				.getComponentType() : val.getClass());

		// Children are named after the simple name of the array component or of the container
		// class. For example String[] children are "Value" and ArrayList children are "ArrayList".
		String childName = getXsdElementName(clazz);

		Iterator iter = null;

		if (val instanceof Collection) {
			iter = ((Collection) val).iterator();
		}

		if (val instanceof Map) {
			iter = ((Map) val).keySet().iterator();
		}

		for (int i = 0; i < childNodesSize; i++) {

			Object parameter = null;

			if (val.getClass().isArray()) {
				parameter = Array.get(val, i);
			} else {
				if (iter != null && iter.hasNext()) {
					parameter = iter.next();
					if (val instanceof Map) {
						// Map children hold only the values; keys are not written.
						parameter = ((Map) val).get(parameter);
					}
				}
			}
			childNodes[i] = buildOutputNode(factory, childName, parameter,
                                                        bSampleXmlData, oMap, bHideTransFlds, counter);
		}
		return factory.newInstance(name, childNodes);

	}

	private static int getEffectiveChildNodeSize(Object val) {
		int ret = 0;

		if (val != null) {
			if (val.getClass().isArray()) {
				ret = Array.getLength(val);
			} else if (val instanceof Collection) {
				ret = ((Collection) val).size();
			} else if (val instanceof Map) {
				ret = ((Map) val).keySet().size();
			}
		}
		return ret;
	}

	/**
	 * A non-null value already visited returns a new node sharing the stored children. Each new
	 * non-null value adds one to the size count. Arrays, collections and maps are expanded without
	 * a limit check. Other objects that are not simple or no-descend recurse through getOutputs
	 * until depth or size runs out, after which they become "Class@hash" text. Everything else
	 * becomes a value node.
	 */
	private static TreeNode buildOutputNode(TreeNode factory, String name,
			Object val, boolean bSampleXmlData, Map oMap,boolean bHideTransFlds,
                        Counter counter) {
		TreeNode node = null;
		// checking if a Vo has already been processed

		if (val != null) {
			TreeNode[] tns = (TreeNode[]) oMap.get(val);
			if (tns != null)
				return factory.newInstance(name, tns);
			counter.incrSize();
		}

		if (val == null) {
			node = factory.newInstance(name, val);
		} else if (isCollectionSupported(val)) {
			node = buildOutputComplexNode(val, oMap, factory, name,
					bSampleXmlData,bHideTransFlds, counter);
		} else if (!ConvertType.isSimpleType(val.getClass()) &&
			   !isNoDescendType(val.getClass())) {
			// depth and size limits prevent StackOverflow
			if (!counter.depthExceeded() && !counter.sizeExceeded()) {
				TreeNode[] childNodes = getOutputs(factory, val, bSampleXmlData, oMap,bHideTransFlds, counter);
				node = factory.newInstance(name, childNodes);
			}
			else {
				node = factory.newInstance(name,val.getClass().getName()+"@"+val.hashCode());
			}
		} else {
			node = factory.newInstance(name, val);
		}
		return node;
	}

	/**
	 * True for arrays, Collections and Maps, which buildOutputComplexNode expands element by
	 * element.
	 */
	private static boolean isCollectionSupported(Object val) {
		boolean ret = false;

		if (val.getClass().isArray()) {
			ret = true;
		} else if (val instanceof Collection) {
			ret = true;
		} else if (val instanceof Map) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Examples: an input com.a.Foo gives "com.a.Foo", output gives "com.a.FooResp", and a simple
	 * type with prefix "xsd" gives "xsd:" followed by ConvertType's name. Component names of
	 * arrays get no prefix, and each array level adds a leading "_".
	 */
	private static String getXsdTypeName(Class cls, String namespacePrefix,
			boolean bInput) {

		String typeName;
		if (cls.isArray()) {
			typeName = "_" + getXsdTypeName(cls.getComponentType(), null, bInput);
		} else if (ConvertType.isSimpleType(cls)) {

			if (namespacePrefix != null)
				typeName = namespacePrefix + ":"
						+ ConvertType.getXsdTypeName(cls);
			else
				typeName = ConvertType.getXsdTypeName(cls);
		} else {
			typeName = cls.getName();
			if (!bInput)
				typeName += "Resp";
		}
		return typeName;
	}

	/**
	 * Examples: com.a.Foo gives "Foo", com.a.Foo[][] gives "__Foo", and any simple type gives
	 * "Value".
	 */
	private static String getXsdElementName(Class cls) {
		String eleName;

		if (cls.isArray()) {
			eleName = "_" + getXsdElementName(cls.getComponentType());
		} else if (ConvertType.isSimpleType(cls)) {
			eleName = "Value";
		} else {
			eleName = cls.getName();
			// use the simple class name as element name
			int i = eleName.lastIndexOf('.');
			if (i >= 0)
				eleName = eleName.substring(i + 1);
		}

		return eleName;
	}

	/**
	 * Takes one token from the front of the holder and returns it, leaving the rest in the holder.
	 * Unquoted text is taken whole and the holder is emptied. Quoted text runs to the matching
	 * quote, and a doubled quote of either kind becomes one. For example "'it''s' rest" returns
	 * "it's" and leaves " rest". A missing closing quote throws. A null or empty value returns
	 * itself and empties the holder.
	 */
	public static String getDelimtingString(StringHolder srcString) {

		String src = srcString.value;

		if (src != null && src.length() > 0) {
			StringBuffer delimitingString = new StringBuffer();
			if (!(src.charAt(0) == '"' || src.charAt(0) == '\'')) {

				delimitingString.insert(0, srcString.value);
				srcString.value = "";
				return delimitingString.toString();
			}

			char delimiterChar = src.charAt(0);
			char chr;
			int k = 0;
			int len = src.length();
			int i;
			for (i = 1; i < len; i++) {
				chr = src.charAt(i);
				// The doubled-quote test comes before the closing test, so two delimiter quotes in
				// a row are a literal and do not end the token.
				if ((chr == '\"' || chr == '\'') && (i < len -1) && (src.charAt(i+1) == chr))
				{	
					delimitingString.insert(k++, chr);
					i++;
				}
				else if (chr == delimiterChar) {
					break;
				}
				else delimitingString.insert(k++, chr);
			}
			if (i < len)
				srcString.value = srcString.value.substring(i + 1);
			else if(i == src.length()){
				throw new CoreRuntimeException(LStr.make("CORE_VO_INCORRECTLY_DELIMITED_STRING", srcString.value));
			}
			return delimitingString.toString();
		}
		srcString.value = "";
		return src;
	}

	// doubles up the quotes in the string
	public static String delimitString(String srcString, char delimiter) {
		StringBuffer delimitedString = new StringBuffer();
		int k = 0;
		delimitedString.insert(k++, delimiter);
		for (int i = 0; i < srcString.length(); i++) {
			char chr = srcString.charAt(i);
			if(chr == '"' || chr == '\'') delimitedString.insert(k++, chr);
			delimitedString.insert(k++, chr);
		}
		delimitedString.insert(k, delimiter);
		return delimitedString.toString();
	}

	/**
	 * The stream is closed before toByteArray so buffered data is flushed and the bytes are
	 * complete.
	 */
	public static byte[] serializeVo(Serializable vo) throws IOException {

		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		ObjectOutputStream os = new ObjectOutputStream(bas);
		os.writeObject(vo);
		os.close();

		return bas.toByteArray();
	}

	/**
	 * Reads exactly one object; the caller casts it, and its classes must be loadable or
	 * ClassNotFoundException is thrown.
	 */
	public static Object deserializeVo(byte data[]) throws IOException,
			ClassNotFoundException {

		ByteArrayInputStream bas = new ByteArrayInputStream(data);

		ObjectInputStream os = new ObjectInputStream(bas);
		Object ret = os.readObject();
		os.close();
		return ret;
	}

	/**
	 * Writes keys and values as two parallel arrays in the map's iteration order. A null map
	 * writes two empty arrays; a null output writes nothing. readExternalMap must read both in the
	 * same order.
	 */
	@SuppressWarnings("unchecked")
	private static void writeExternalMap(Map map, ObjectOutput out)
			throws IOException {
		if (out == null)
			return;
		int nSize = 0;
		if (map != null) {
			nSize = map.size();
		}
		Object fieldsArr[] = new Object[nSize];
		Object valuesArr[] = new Object[nSize];
		if (nSize > 0) {
			int nIndex = 0;
			Iterator iter = map.entrySet().iterator();
			Map.Entry entry = null;
			while (iter.hasNext()) {
				entry = (Map.Entry) iter.next();
				fieldsArr[nIndex] = entry.getKey();
				valuesArr[nIndex++] = entry.getValue();
			}
		}
		out.writeObject(fieldsArr);
		out.writeObject(valuesArr);
	}

	/**
	 * Reads both arrays and puts each pair into the map. Nothing is added when they are empty or
	 * differ in length, though both are still consumed. A null stream or map returns without
	 * reading anything.
	 */
	@SuppressWarnings("unchecked")
	private static void readExternalMap(ObjectInput in, Map map)
			throws IOException, ClassNotFoundException {
		if (in == null || map == null)
			return;
		Object fieldsArr[] = (Object[]) in.readObject();
		Object valuesArr[] = (Object[]) in.readObject();
		if (fieldsArr != null && fieldsArr.length > 0 && valuesArr != null
				&& valuesArr.length == fieldsArr.length) {
			for (int nIndex = 0; nIndex < fieldsArr.length; nIndex++) {
				map.put(fieldsArr[nIndex], valuesArr[nIndex]);
			}
		}
	}
	
	/**
	 * Lazily built set of VoBase's own field names. Threads racing on the first call each build
	 * the same set, and the last write stays.
	 */
	private static volatile HashSet<String> VoBaseGetters = null;
	
	private static java.util.Set getVoBaseGetters() {
		if (VoBaseGetters!=null) return VoBaseGetters;
		VoClass voc = VoClass.findVoClass(VoBase.class);
                // Names sit at even indexes; the extra i++ inside the body skips each type entry.
                Object[] fieldInfo = getFieldInfo(voc, false);
		HashSet<String> set = new HashSet<String>(fieldInfo.length/2);
		for(int i=0; i<fieldInfo.length; i++) {
			set.add((String)fieldInfo[i++]);
		}
		VoBaseGetters = set;
		return VoBaseGetters;
	}
		
        // system property to include static fields in the field info
        private static final String INCLUDE_STATIC_PROPERTY = "mellano.core.object2string.print.static";
        /**
         * Read once at class load. When true, static fields appear in schemas, samples, input and
         * output alike.
         */
        private static final boolean INCLUDE_STATIC = Boolean.getBoolean(INCLUDE_STATIC_PROPERTY);
        private static Object[] getFieldInfo(VoClass voc, boolean bSet) {
                return INCLUDE_STATIC ? voc.getFieldInfo(bSet) : voc.getNonStaticFieldInfo(bSet);
        }


	/**
	 * Depth tracks current nesting and size counts the values visited; the exceeded checks tell
	 * the walkers to stop descending.
	 */
	private interface Counter {
		void incrDepth();
		void decrDepth();
		void incrSize();
		boolean depthExceeded();
		boolean sizeExceeded();
	}

	/**
	 * Stateless, so one shared instance serves every unbounded walk.
	 */
	private static class UnlimitedCounter implements Counter {
		static final UnlimitedCounter INSTANCE = new UnlimitedCounter();
		public void incrDepth() {
			// NOP
		}
		public void decrDepth() {
			// NOP
		}
		public void incrSize() {
			// NOP
		}
		public boolean depthExceeded() {
			return false;
		}
		public boolean sizeExceeded() {
			return false;
		}
	}

	/**
	 * A new instance is made for each object2String call. Size is never decremented, so it counts
	 * every value in the walk against SIZE_LIMIT.
	 */
	private static class LimitedCounter implements Counter {
		private int depth;
		private int size;
		public void incrDepth() {
			depth++;
		}
		public void decrDepth() {
			depth--;
		}
		public void incrSize() {
			size++;
		}
		public boolean depthExceeded() {
			return depth >= DEPTH_LIMIT;
		}
		public boolean sizeExceeded() {
			return size >= SIZE_LIMIT;
		}
		@Override
		public String toString() {
			return "LimitedCounter [depth=" + depth + ", size=" + size + "]";
		}
	}

	private static final String PRINT_SIZE_PROPERTY = "mellano.core.object2string.print.size";
	/**
	 * Read once at class load from its system property, default 65536.
	 */
	private static final int SIZE_LIMIT = Integer.getInteger(PRINT_SIZE_PROPERTY,65536).intValue();
}
