package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.SList;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaClassDef, the client description of one server class.
 * <p>
 * The %Compiler.LG classes are serial classes, read in one of two forms:
 * <ul>
 * <li>Object records of a read-only database (the replies of %Library.CPPStoredProc.getJavaClassDef
 * and getJavaClassDefByTable): a property is the node numbered by its slot. The slots come from
 * %Library.CPPStoredProc.getLGMeta, a $LIST of records: class name, field count n, then n pairs
 * (property name, slot); the record of a class must name every property listed below. Lists
 * and arrays are collection records; an object property holds the "oref@class" of its record.</li>
 * <li>A serial image (open(db, bytes), the serialState argument of getJavaClassDef, the
 * CLASS_METADATA column of CACHE_SYS.METADATA): a $LIST of two items, the state and the class
 * name ("%Compiler.LG.JavaClassDef"). The state is a $LIST of the property values in the order
 * of the class's serial layout, which %Library.CPPStoredProc_getSerialStateFull(class, 1) or the
 * row of CACHE_SYS.LG_CLASSES for the class gives as a $LIST of records [property name,
 * collection ("list", "array" or ""), type, kind ("serial" for objects, "datatype" for the
 * other values)].</li>
 * </ul>
 * Values in a state, by the kind of the property:
 * <ul>
 * <li>string, int, boolean (0 or 1), id (an integer resolved by metadata.Dictionary): the item
 * itself, undefined when not set (an unset boolean or int is an error unless said below);</li>
 * <li>%List: the $LIST as one item; binary: the bytes as one item;</li>
 * <li>object of class X (layout: "", X, "serial"): the image of the object, [state, X], as one
 * item, undefined for null;</li>
 * <li>list (layout: "list", element type, kind): one item holding a $LIST of the elements, each a
 * value or an image;</li>
 * <li>array (layout: "array", element type, kind): one item holding a $LIST of key, value pairs.</li>
 * </ul>
 * The properties of the classes:
 * <pre>
 * JavaClassDef       ClientClassDef: MetaClassDef; supers: list of JavaClassDefPointer;
 *                    properties: list of JavaPropDef; methods: list of JavaMethodDef;
 *                    columns: list of JavaColumnDef; indices: list of JavaIndexDef;
 *                    foreignKeys: list of JavaForeignKeyDef; table: JavaTableDef (null when
 *                    the class has no table); serialState: %List of pairs (property name,
 *                    "array" | "list" | undefined) of a serial class; javaClassName,
 *                    javaIClassName, javaPClassName, javaPackage, parentClass, parent (the parent
 *                    property of a child class), schemaName, tableName, VersionProperty,
 *                    IdPlaceholder, JavaImplements: string; rowIdJDBCCode, typeId: int;
 *                    isChild, VersionChecking, EagerFetchRequired: boolean (isChild and
 *                    EagerFetchRequired may be unset)
 * MetaClassDef       name, _package, _super: string; classType: int (1 persistent, 2 serial,
 *                    3 datatype); isAbstract, hasDeleteId, hasExistsId, hasOpen, hasOpenId:
 *                    boolean; dict: list of strings (the names the ids point at);
 *                    queries: list of MetaQueryDef
 * JavaClassDefPointer JavaClassDef: JavaClassDef or null; Name: id of the class name
 * MetaElemDef        name, colnElemInverse: string; clientTypeId, colnElemType: id (clientTypeId
 *                    is the client type code, undefined for none); clientObjTypeId,
 *                    clientObjTypeClassifier, colnElemTypeId, colnElemObjTypeClassifier: int,
 *                    may be unset; displayList, valueList: %List
 * JavaElemDef        name: string; cacheType: JavaClassDefPointer; type (Java type name),
 *                    AccessorName, RealClass: id; JDBCType: int
 * JavaPropDef        prop: MetaElemDef; jprop: JavaElemDef; DeclaredType, AccessPolicy ("lazy"
 *                    or "eager"): id; ii, jj, modFlag, calculated, definedGet, definedSet,
 *                    relationshipClassifier (1 one-to-many, 2 many-to-many): int;
 *                    projectsAsChildTable, sqlComputed, hasGet, hasSet, hasGetAsMtd, hasSetAsMtd,
 *                    isTransient, isRequired: boolean; childTableName, Getter: string;
 *                    childTableColumns: list of JavaColumnDef
 * JavaMethodDef      methodName, jmethodName, sqlName: string; firstDefaultArg: int;
 *                    isDefinedInClass, isSQLProc, conflictingSignature, isClassMtd, isJavaMethod,
 *                    isSpecialMethod: boolean; _res: MetaElemDef; jres: JavaElemDef;
 *                    jargs: list of JavaMtdArgDef
 * JavaMtdArgDef      arg: MetaElemDef; jarg: JavaElemDef; defaultVal: string; isByRef,
 *                    isDefault: boolean
 * JavaColumnDef      name, propName, ExternalName: string; colNumber, containingColumn (-1 for
 *                    none), DataTypeColumn, JDBCCode, classType: int; IsReference, isHidden,
 *                    isRowID, isXClassName, isEmbedded, isContainedInEmbedded,
 *                    ToBeInstantiatedFromEmbedded, isDefinedInSuper, Insertable, Updateable:
 *                    boolean; DataType, ReferenceClass, Invoker, NativeClass, CollectionType
 *                    ("ARRAY" or "LIST"): id
 * JavaIndexDef       Name, SqlName, ObjectName, Type, Properties (comma-separated), Condition,
 *                    Data, Description: string; Extent, IdKey, PrimaryKey, Unique, Runnable:
 *                    boolean; SequenceNumber: int; Parameters: array of strings;
 *                    ColumnNumberList: list of strings (column numbers)
 * JavaForeignKeyDef  Name, SqlName, ReferencedClass, ReferencedKey, OnDelete, OnUpdate,
 *                    Description: string; Internal: boolean; SequenceNumber: int;
 *                    PropertiesList: list of strings
 * JavaConstraintDef  ConstraintSQLName, ConstraintObjectName: string; Runnable: int;
 *                    ConstraintData: list of strings (column numbers)
 * JavaTableDef       HasPrimaryKey: boolean; PrimaryKey: JavaConstraintDef;
 *                    Constraints: list of JavaConstraintDef
 * MetaQueryDef       queryName, storedProcName: string; numParams: int; defaultArgs,
 *                    colNames: %List; formalSpecParsed: binary, a $LIST holding per parameter
 *                    a $LIST [name, type class, (unused), default or undefined]
 * </pre>
 */
public class JavaClassDef extends LGObject {

    private static String CACHE_CLASS_NAME = "%Compiler.LG.JavaClassDef";

    /**
     * Slot numbers bound by CacheGeneric from the ii_ prefix: not final, so they are set from the
     * server class, and each must name a property it has. They stay 0 until that binding runs.
     */
    private static int ii_ClientClassDef, ii_supers, ii_properties, ii_methods, ii_columns,
        ii_indices, ii_foreignKeys, ii_table, ii_serialState, ii_javaClassName, ii_javaIClassName,
        ii_javaPClassName, ii_javaPackage, ii_parentClass, ii_parent, ii_rowIdJDBCCode,
        ii_schemaName, ii_tableName, ii_typeId, ii_isChild, ii_VersionChecking,
        ii_VersionProperty, ii_IdPlaceholder, ii_EagerFetchRequired, ii_JavaImplements;

    public JavaClassDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    /**
     * Opens a definition from its serial image.
     */
    public static Object open(Database db, byte[] serialState) throws CacheException {
        // The image is the $LIST [state, class name] described above; the Java instance comes from
        // the proxy it opens.
        return ((SysDatabase) db).deserializeObject(CACHE_CLASS_NAME, serialState).newJavaInstance();
    }

    /**
     * The serial image of this definition, in buf when it fits; status[0] gets its length.
     */
    public byte[] serialize(byte[] buf, int[] status) throws CacheException {
        // The whole image is built first, whatever the size of buf.
        byte[] image = SysListProxy.getBinaryData(mInternal.getSerialState(null));
        // status[0] always gets the full length, even when buf is too small; status needs at least
        // one slot.
        status[0] = image.length;
        // A null or short buf is left untouched and a new array is returned: a 120-byte image with
        // a 100-byte buf comes back in its own 120-byte array.
        if (buf == null || buf.length < image.length)
            return image;
        // When buf fits, only its first image.length bytes are written and the rest keeps its old
        // content, so a caller reads status[0] bytes, not buf.length.
        System.arraycopy(image, 0, buf, 0, image.length);
        return buf;
    }

    /**
     * Each getter passes its slot together with the property name that slot was bound from.
     */
    public MetaClassDef getClientClassDef() throws CacheException {
        return (MetaClassDef) object(ii_ClientClassDef, "ClientClassDef");
    }

    /**
     * Elements are JavaClassDefPointer objects.
     */
    public List getsupers() throws CacheException {
        return (List) collection(ii_supers, "supers");
    }

    /**
     * Elements are JavaPropDef objects.
     */
    public List getproperties() throws CacheException {
        return (List) collection(ii_properties, "properties");
    }

    /**
     * Elements are JavaMethodDef objects.
     */
    public List getmethods() throws CacheException {
        return (List) collection(ii_methods, "methods");
    }

    /**
     * Elements are JavaColumnDef objects.
     */
    public List getcolumns() throws CacheException {
        return (List) collection(ii_columns, "columns");
    }

    /**
     * Elements are JavaIndexDef objects.
     */
    public List getindices() throws CacheException {
        return (List) collection(ii_indices, "indices");
    }

    /**
     * Elements are JavaForeignKeyDef objects.
     */
    public List getforeignKeys() throws CacheException {
        return (List) collection(ii_foreignKeys, "foreignKeys");
    }

    /**
     * Null when the class has no table.
     */
    public JavaTableDef gettable() throws CacheException {
        return (JavaTableDef) object(ii_table, "table");
    }

    /**
     * Pairs of property name and collection kind, set for a serial class.
     */
    public SList getserialState() throws CacheException {
        return slist(ii_serialState, "serialState");
    }

    public String getjavaClassName() throws CacheException {
        return string(ii_javaClassName, "javaClassName");
    }

    public String getjavaIClassName() throws CacheException {
        return string(ii_javaIClassName, "javaIClassName");
    }

    public String getjavaPClassName() throws CacheException {
        return string(ii_javaPClassName, "javaPClassName");
    }

    public String getjavaPackage() throws CacheException {
        return string(ii_javaPackage, "javaPackage");
    }

    public String getparentClass() throws CacheException {
        return string(ii_parentClass, "parentClass");
    }

    /**
     * The parent property, set for a child class.
     */
    public String getparent() throws CacheException {
        return string(ii_parent, "parent");
    }

    public int getrowIdJDBCCode() throws CacheException {
        return number(ii_rowIdJDBCCode, "rowIdJDBCCode");
    }

    public String getschemaName() throws CacheException {
        return string(ii_schemaName, "schemaName");
    }

    public String gettableName() throws CacheException {
        return string(ii_tableName, "tableName");
    }

    public int gettypeId() throws CacheException {
        return number(ii_typeId, "typeId");
    }

    /**
     * isChild may be unset in the state.
     */
    public boolean getisChild() throws CacheException {
        return flag(ii_isChild, "isChild");
    }

    public boolean getVersionChecking() throws CacheException {
        return flag(ii_VersionChecking, "VersionChecking");
    }

    public String getVersionProperty() throws CacheException {
        return string(ii_VersionProperty, "VersionProperty");
    }

    public String getIdPlaceholder() throws CacheException {
        return string(ii_IdPlaceholder, "IdPlaceholder");
    }

    /**
     * EagerFetchRequired may be unset in the state.
     */
    public boolean getEagerFetchRequired() throws CacheException {
        return flag(ii_EagerFetchRequired, "EagerFetchRequired");
    }

    public String getJavaImplements() throws CacheException {
        return string(ii_JavaImplements, "JavaImplements");
    }
}
