/*
 * Part of the stand-in for the database server (see CacheServer): class metadata, built from the
 * class model (Classes): the %Compiler.LG class definitions, the %Library.CPPStoredProc
 * procedures and class methods, %Library.SQLCatalog_SQLFields and %Dictionary.ClassDefinition.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

import com.selberix.jdbc.SysList;

/**
 * The reflection version the stand-in reports is the system property standin.reflectionVersion
 * (12 by default: the new metadata, with index definitions and required flags; below 10 the
 * client reads the old metadata).
 * <p>
 * Each namespace database gets the schemas "%LIBRARY" and "%DICTIONARY" ({@link #install}): the
 * %Library.CPPStoredProc_* procedures and %Library.SQLCatalog_SQLFields are H2 aliases of the
 * public methods here, %Dictionary.ClassDefinition a view of the class names. The class methods
 * getJavaClassDef, getJavaClassDefByTable and getLGMeta are served through {@link Methods}.
 * <p>
 * A %Compiler.LG definition goes to the client as a serial image (see the client's
 * JavaClassDef): [state, class name], the state one item per property in the order of the
 * class's layout, which is the order of its properties in Classes and also gives the slots of
 * getLGMeta. A class definition names classes and Java types by ids into its own dictionary
 * (MetaClassDef.dict). getJavaClassDef gives both: the image in .serialState, and in .def the
 * definition as an {@link Obj}, which LE sends as object records (a read-only database may read
 * the definition after its connection is gone, and the image's parts need the connection for
 * their layouts); a message that cannot send objects may answer "" for it.
 */
public final class Metadata {

    /** client type ids: a datatype value, an object */
    private static final int DATATYPE_VALUE = 1;
    private static final int OBJECT_VALUE = 4;

    private Metadata() {
    }

    /** the reflection version reported */
    static int version() {
        return Integer.getInteger("standin.reflectionVersion", 12);
    }

    /** creates the server's schemas and procedures in a namespace database, once */
    static void install(Connection db) throws SQLException {
        try (Statement s = db.createStatement()) {
            if (s.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '%DICTIONARY'").next())
                return;
            s.execute("CREATE SCHEMA IF NOT EXISTS \"%LIBRARY\"");
            String[][] aliases = {
                {"CPPSTOREDPROC_GETVERSION", "getVersion"}, {"CPPSTOREDPROC_GETSUPERS", "getSupers"},
                {"CPPSTOREDPROC_GETJAVAPACKAGE", "getJavaPackage"}, {"CPPSTOREDPROC_GETCLASSPROPERTIES", "getClassProperties"},
                {"CPPSTOREDPROC_GETCLASSMETHODS", "getClassMethods"}, {"CPPSTOREDPROC_GETCLASSQUERIES", "getClassQueries"},
                {"CPPSTOREDPROC_GETQUERYINFO", "getQueryInfo"}, {"CPPSTOREDPROC_GETQUERYPROCINFO", "getQueryProcInfo"},
                {"CPPSTOREDPROC_GETCLASSTYPE", "getClassType"}, {"CPPSTOREDPROC_GETSERIALSTATE", "getSerialState"},
                {"CPPSTOREDPROC_GETINVERSE", "getInverse"}, {"CPPSTOREDPROC_GETSERIALSTATEFULL", "getSerialStateFull"},
                {"SQLCATALOG_SQLFIELDS", "sqlFields"}};
            for (String[] a : aliases)
                s.execute("CREATE ALIAS IF NOT EXISTS \"%LIBRARY\"." + a[0] + " FOR 'standin.Metadata." + a[1] + "'");
            s.execute("CREATE SCHEMA IF NOT EXISTS \"%DICTIONARY\"");
            s.execute("CREATE ALIAS IF NOT EXISTS \"%DICTIONARY\".CLASSES FOR 'standin.Metadata.classes'");
            s.execute("CREATE VIEW IF NOT EXISTS \"%DICTIONARY\".CLASSDEFINITION AS SELECT * FROM \"%DICTIONARY\".CLASSES()");
            XmlObjects.install(s);
            Proxies.install(s);
        }
    }

    /*  ------------------------------  the new metadata  ------------------------------  */

    /** a value of a %Compiler.LG class, made into its serial image */
    static final class Obj {
        final Classes.ClassDef cls;
        final Map<String, Object> values = new LinkedHashMap<>();

        Obj(String lgClass) {
            cls = Classes.system("%Compiler.LG." + lgClass);
        }

        /** sets a property: null, a Boolean, Integer, String, byte[], SysList (%List), Obj, List or Map */
        Obj put(String property, Object value) {
            if (cls.prop(property) == null || !cls.prop(property).name.equals(property))
                throw new IllegalArgumentException(cls.name + " has no property " + property);
            values.put(property, value);
            return this;
        }

        SysList image() {
            SysList state = new SysList();
            for (Classes.Prop p : cls.props)
                item(state, values.get(p.name));
            SysList image = new SysList();
            image.set(state);
            image.set(cls.name);
            return image;
        }

        private static void item(SysList l, Object v) {
            if (v instanceof Obj) {
                l.set(((Obj) v).image());
            } else if (v instanceof Boolean) {
                l.set(((Boolean) v) ? 1 : 0);
            } else if (v instanceof List) {
                SysList elements = new SysList();
                for (Object e : (List<?>) v)
                    item(elements, e);
                l.set(elements);
            } else if (v instanceof Map) {
                SysList pairs = new SysList();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    item(pairs, e.getKey());
                    item(pairs, e.getValue());
                }
                l.set(pairs);
            } else {
                l.setParameter(v);
            }
        }
    }

    /** a class definition's dictionary: names by id (from 1) */
    private static final class Dict {
        final List<String> names = new ArrayList<>();

        Integer id(String name) {
            if (name == null)
                return null;
            int i = names.indexOf(name);
            if (i < 0) {
                names.add(name);
                i = names.size() - 1;
            }
            return i + 1;
        }
    }

    /** the %Compiler.LG.JavaClassDef of a class */
    static Obj javaClassDef(Connection db, Classes.ClassDef c) throws SQLException {
        Dict dict = new Dict();
        boolean persistent = c.kind == Classes.PERSISTENT;
        Obj meta = new Obj("MetaClassDef").put("name", c.name).put("_package", c.packageName()).put("_super", c.superName)
                .put("classType", c.kind).put("isAbstract", c.isAbstract).put("hasDeleteId", persistent)
                .put("hasExistsId", persistent).put("hasOpen", persistent).put("hasOpenId", persistent)
                .put("queries", new ArrayList<>()).put("dict", dict.names);
        List<Object> supers = new ArrayList<>();
        for (String name : c.supers())
            supers.add(pointer(dict, name));
        List<Object> properties = new ArrayList<>();
        for (Classes.Prop p : c.props)
            properties.add(property(db, dict, p));
        for (Classes.Prop p : CollectionObjects.relationships(db, c))
            properties.add(property(db, dict, p).put("relationshipClassifier", 2));
        List<Object> methods = new ArrayList<>();
        for (Classes.Method m : c.allMethods(db))
            methods.add(method(db, dict, m, m.declaredIn.equals(c.name)));
        List<Object> serialState = null;
        if (c.kind == Classes.SERIAL && !c.isAbstract) {
            serialState = new ArrayList<>();
            for (Classes.Prop p : c.props) {
                serialState.add(p.name);
                serialState.add(p.collection);
            }
        }
        String javaClass = c.javaClass;
        int dot = javaClass.lastIndexOf('.');
        Obj def = new Obj("JavaClassDef").put("ClientClassDef", meta).put("supers", supers).put("properties", properties)
                .put("methods", methods).put("serialState", serialState).put("javaClassName", javaClass)
                .put("javaPClassName", c.table == null ? null : c.name)
                .put("javaPackage", dot < 0 ? "" : javaClass.substring(0, dot)).put("rowIdJDBCCode", c.table == null ? 0 : c.idJdbcType)
                .put("schemaName", c.schema).put("tableName", c.table).put("typeId", c.kind).put("isChild", false)
                .put("VersionChecking", false);
        if (c.table != null)
            table(dict, c, def);
        else
            def.put("columns", new ArrayList<>()).put("indices", new ArrayList<>()).put("foreignKeys", new ArrayList<>());
        return def;
    }

    /* columns, indices, foreign keys and the table of a persistent class */
    private static void table(Dict dict, Classes.ClassDef c, Obj def) {
        List<Object> columns = new ArrayList<>();
        if (c.idColumn != null)
            columns.add(column(dict, c.idColumn, null, c.idSlot, c.idJdbcType, Classes.datatypeOf(c.idJdbcType), null)
                    .put("isHidden", true).put("isRowID", true).put("Insertable", false).put("Updateable", false));
        for (Classes.Prop p : c.props)
            columns.add(column(dict, p.column, p.name, p.slot, p.jdbcType, p.kind == 'o' ? null : p.type, p.kind == 'o' ? p.type : null)
                    .put("CollectionType", dict.id(p.collection == null ? null : p.collection.toUpperCase()))
                    .put("classType", p.kind == 'o' ? Classes.PERSISTENT : p.kind == 'd' ? Classes.DATATYPE : 0));
        List<Object> indices = new ArrayList<>();
        List<Object> constraints = new ArrayList<>();
        Obj primaryKey = null;
        for (Classes.Key k : c.keys) {
            List<String> numbers = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            for (Classes.Prop p : k.props) {
                numbers.add(Integer.toString(p.slot));
                names.append(names.length() > 0 ? "," : "").append(p.name);
            }
            indices.add(new Obj("JavaIndexDef").put("Name", k.name).put("SqlName", k.name).put("ObjectName", k.name)
                    .put("Type", "index").put("Properties", names.toString()).put("Parameters", new LinkedHashMap<>()).put("Extent", false).put("IdKey", false)
                    .put("PrimaryKey", k.primary).put("Unique", true).put("Runnable", true)
                    .put("SequenceNumber", indices.size() + 1).put("ColumnNumberList", numbers));
            Obj constraint = new Obj("JavaConstraintDef").put("ConstraintSQLName", k.name).put("ConstraintObjectName", k.name)
                    .put("Runnable", 1).put("ConstraintData", numbers);
            if (k.primary)
                primaryKey = constraint;
            else
                constraints.add(constraint);
        }
        List<Object> foreignKeys = new ArrayList<>();
        for (Classes.Ref r : c.refs) {
            List<String> props = new ArrayList<>();
            for (Classes.Prop p : r.props)
                props.add(p == null ? null : p.name);
            foreignKeys.add(new Obj("JavaForeignKeyDef").put("Name", r.name).put("SqlName", r.name)
                    .put("ReferencedClass", r.referencedClass).put("ReferencedKey", r.toId ? "IDKEY" : null)
                    .put("OnDelete", r.onDelete).put("OnUpdate", r.onUpdate).put("Internal", false)
                    .put("SequenceNumber", foreignKeys.size() + 1).put("PropertiesList", props));
        }
        def.put("columns", columns).put("indices", indices).put("foreignKeys", foreignKeys)
                .put("table", new Obj("JavaTableDef").put("HasPrimaryKey", primaryKey != null).put("PrimaryKey", primaryKey)
                        .put("Constraints", constraints));
    }

    private static Obj column(Dict dict, String name, String prop, int number, int jdbcType, String dataType, String reference) {
        return new Obj("JavaColumnDef").put("name", name).put("propName", prop).put("colNumber", number)
                .put("containingColumn", -1).put("DataTypeColumn", 0).put("JDBCCode", jdbcType).put("classType", Classes.DATATYPE)
                .put("IsReference", reference != null).put("isHidden", false).put("isRowID", false).put("isXClassName", false)
                .put("isEmbedded", false).put("isContainedInEmbedded", false).put("ToBeInstantiatedFromEmbedded", false)
                .put("isDefinedInSuper", false).put("Insertable", true).put("Updateable", true)
                .put("DataType", dict.id(dataType)).put("ReferenceClass", dict.id(reference));
    }

    private static Obj pointer(Dict dict, String className) {
        return new Obj("JavaClassDefPointer").put("Name", dict.id(className));
    }

    /** the Java type of a value of a class */
    private static String javaType(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        return c == null ? className : c.javaClass;
    }

    private static Obj property(Connection db, Dict dict, Classes.Prop p) throws SQLException {
        boolean list = "list".equals(p.collection);
        Obj elem = new Obj("MetaElemDef").put("name", p.name).put("clientTypeId", p.isObject() ? OBJECT_VALUE : DATATYPE_VALUE);
        String cacheType = p.type;
        String javaType = javaType(db, p.type);
        if (p.collection != null) {
            cacheType = "%Library." + (list ? "ListOf" : "ArrayOf") + (p.kind == 'd' ? "DataTypes" : "Objects");
            javaType = list ? "java.util.List" : "java.util.Map";
            elem.put("clientObjTypeId", (list ? 1 : 2) + (p.kind == 'd' ? 0 : 2)).put("colnElemType", dict.id(p.type))
                    .put("colnElemTypeId", p.kind == 'd' ? DATATYPE_VALUE : OBJECT_VALUE);
            if (p.kind != 'd')
                elem.put("colnElemObjTypeClassifier", classifier(db, p.type));
        } else if (p.kind == 'c' || p.kind == 'b') {
            elem.put("clientObjTypeId", p.kind == 'b' ? 6 : 7);
        } else if (p.kind != 'd') {
            elem.put("clientObjTypeClassifier", classifier(db, p.type));
        }
        Obj jelem = new Obj("JavaElemDef").put("name", p.name).put("cacheType", pointer(dict, cacheType))
                .put("type", dict.id(javaType)).put("JDBCType", p.jdbcType);
        return new Obj("JavaPropDef").put("prop", elem).put("jprop", jelem).put("DeclaredType", dict.id(p.type))
                .put("ii", p.slot).put("jj", 0).put("modFlag", 0).put("calculated", 0).put("definedGet", 0).put("definedSet", 0)
                .put("relationshipClassifier", 0).put("projectsAsChildTable", false).put("sqlComputed", false)
                .put("hasGet", false).put("hasSet", true).put("hasGetAsMtd", false).put("hasSetAsMtd", false)
                .put("isTransient", false).put("isRequired", p.required).put("childTableColumns", new ArrayList<>());
    }

    /* 1 for a persistent class, 2 for a serial one, else null */
    private static Integer classifier(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        return c != null && (c.kind == Classes.PERSISTENT || c.kind == Classes.SERIAL) ? c.kind : null;
    }

    /* an element: a return value (name null) or an argument */
    private static Obj[] element(Connection db, Dict dict, String name, String type) throws SQLException {
        Object[] datatype = type == null ? null : Classes.datatype(type);
        Obj elem = new Obj("MetaElemDef").put("name", name)
                .put("clientTypeId", type == null ? null : datatype != null ? DATATYPE_VALUE : OBJECT_VALUE);
        if (type != null && datatype == null)
            elem.put("clientObjTypeClassifier", classifier(db, type));
        Obj jelem = new Obj("JavaElemDef").put("name", name).put("cacheType", pointer(dict, type))
                .put("type", dict.id(type == null ? "void" : javaType(db, type)))
                .put("JDBCType", datatype == null ? Types.OTHER : (Integer) datatype[2]);
        return new Obj[] {elem, jelem};
    }

    private static Obj method(Connection db, Dict dict, Classes.Method m, boolean declared) throws SQLException {
        List<Object> args = new ArrayList<>();
        int firstDefault = m.args.size() + 1;
        for (Classes.Arg a : m.args) {
            Obj[] e = element(db, dict, a.name, a.type);
            if (a.defaultValue != null && firstDefault > m.args.size())
                firstDefault = args.size() + 1;
            args.add(new Obj("JavaMtdArgDef").put("arg", e[0]).put("jarg", e[1]).put("defaultVal", a.defaultValue)
                    .put("isByRef", a.byRef).put("isDefault", a.defaultValue != null));
        }
        Obj[] res = element(db, dict, null, m.returnType);
        return new Obj("JavaMethodDef").put("methodName", m.name).put("jmethodName", m.name.replace('%', '_'))
                .put("firstDefaultArg", firstDefault).put("isDefinedInClass", declared).put("isSQLProc", false)
                .put("conflictingSignature", false).put("isClassMtd", m.classMethod).put("isJavaMethod", false)
                .put("isSpecialMethod", false).put("_res", res[0]).put("jres", res[1]).put("jargs", args);
    }

    /** getLGMeta: per %Compiler.LG and %Dictionary class its name, n, then n (property, slot) */
    static byte[] lgMeta() {
        SysList l = new SysList();
        for (Classes.ClassDef c : Classes.systemClasses()) {
            if (!c.name.startsWith("%Compiler.LG.") && !c.name.startsWith("%Dictionary."))
                continue;
            l.set(c.name);
            l.set(c.props.size());
            for (Classes.Prop p : c.props) {
                l.set(p.name);
                l.set(p.slot);
            }
        }
        return l.getBinaryData();
    }

    /** the class methods of %Library.CPPStoredProc, for Methods */
    static Object classMethod(Session s, String method, Object[] args) throws SQLException, Methods.Failure {
        switch (method) {
        case "getJavaClassDef":
        case "getJavaClassDefByTable":
            String name = (String) args[0];
            Classes.ClassDef c = method.equals("getJavaClassDef") ? Classes.find(s.db, name) : Classes.byTable(s.db, name);
            if (c == null)
                throw new Methods.Failure(5001, "Class or table '" + name + "' does not exist");
            Obj def = javaClassDef(s.db, c);
            args[1] = def;
            args[6] = def.image().getBinaryData();
            return "1";
        case "getLGMeta":
            args[0] = lgMeta();
            args[1] = "";
            return "1";
        default:
            return Methods.NONE;
        }
    }

    /*  ---------------  the procedures (H2 aliases; H2 passes the connection)  ---------------  */

    public static int getVersion(Connection db) {
        return version();
    }

    /** the serial layout of a class: [property, "list"|"array"|"", type, "serial"|"datatype"|"persistent"] each */
    public static byte[] getSerialStateFull(Connection db, String className, int flag) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        if (c == null)
            return null;
        SysList l = new SysList();
        for (Classes.Prop p : c.props) {
            l.set(p.name);
            l.set(p.collection == null ? "" : p.collection);
            l.set(p.type);
            l.set(p.kind == 'd' ? "datatype" : p.kind == 's' ? "serial" : "persistent");
        }
        return l.getBinaryData();
    }

    /** the direct superclass, as a list */
    public static byte[] getSupers(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        SysList l = new SysList();
        if (c != null && c.superName != null)
            l.set(c.superName);
        return l.getBinaryData();
    }

    public static String getJavaPackage(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        if (c == null)
            return null;
        int dot = c.javaClass.lastIndexOf('.');
        return dot < 0 ? "" : c.javaClass.substring(0, dot);
    }

    /** records [name, type, element type, Java type, ii, jj, kk] of the declared properties; null for no class */
    public static byte[] getClassProperties(Connection db, String className, int forAll, int persistentOnly) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        if (c == null)
            return null;
        SysList l = new SysList();
        for (Classes.Prop p : c.props) {
            l.set(p.name);
            l.set(p.collection == null ? p.type : "%Library." + (p.collection.equals("list") ? "ListOf" : "ArrayOf")
                    + (p.kind == 'd' ? "DataTypes" : "Objects"));
            l.set(p.collection == null ? null : p.type);
            l.set(p.collection != null ? (p.collection.equals("list") ? "java.util.List" : "java.util.Map") : javaType(db, p.type));
            l.set(p.slot);
            l.set(0);
            l.set(0);
        }
        return l.getBinaryData();
    }

    /**
     * A status, then per method: class method, name, return type, private, server only, signature,
     * argument count, Java return type, return modifiers (8 a value, 16 a literal), then per
     * argument name, type, Java type, modifiers (2 by reference, 4 a default, 16 a literal) and
     * default.
     */
    public static byte[] getClassMethods(Connection db, String className, int forAll, int persistentOnly) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        if (c == null)
            return null;
        SysList l = new SysList();
        l.set("1");
        for (Classes.Method m : c.allMethods(db)) {
            l.set(m.classMethod ? 1 : 0);
            l.set(m.name);
            l.set(m.returnType == null ? "" : m.returnType);
            l.set(0);
            l.set(0);
            StringBuilder signature = new StringBuilder();
            for (Classes.Arg a : m.args)
                signature.append(signature.length() > 0 ? "," : "").append(a.type);
            l.set(m.name + "(" + signature + ")");
            l.set(m.args.size());
            l.set(m.returnType == null ? "void" : javaType(db, m.returnType));
            l.set(m.returnType == null ? 0 : 8 | (Classes.datatype(m.returnType) != null ? 16 : 0));
            for (Classes.Arg a : m.args) {
                l.set(a.name);
                l.set(a.type);
                l.set(javaType(db, a.type));
                l.set((a.byRef ? 2 : 0) | (a.defaultValue != null ? 4 : 0) | (Classes.datatype(a.type) != null ? 16 : 0));
                l.set(a.defaultValue);
            }
        }
        return l.getBinaryData();
    }

    /** records [query, procedure, parameter count]: the classes have no queries */
    public static byte[] getClassQueries(Connection db, String className, int forAll) throws SQLException {
        return Classes.find(db, className) == null ? null : new byte[0];
    }

    /** [status, procedure, parameter count] of a query; null: no such query */
    public static byte[] getQueryInfo(Connection db, String className, String query) {
        return null;
    }

    public static byte[] getQueryProcInfo(Connection db, String className, String query) {
        return null;
    }

    /** "persistent", "serial", "datatype" or "" (other classes); null when there is no class */
    public static String getClassType(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        return c == null ? null : new String[] {"", "persistent", "serial", "datatype"}[c.kind];
    }

    /** pairs (property, "list"|"array"|"") of a serial class, null for another */
    public static byte[] getSerialState(Connection db, String className) throws SQLException {
        Classes.ClassDef c = Classes.find(db, className);
        if (c == null || c.kind != Classes.SERIAL)
            return null;
        SysList l = new SysList();
        for (Classes.Prop p : c.props) {
            l.set(p.name);
            l.set(p.collection == null ? "" : p.collection);
        }
        return l.getBinaryData();
    }

    /** the inverse of a relationship: the classes have none */
    public static String getInverse(Connection db, String className, String relationship) {
        return null;
    }

    /** %Library.SQLCatalog_SQLFields(class or table): the columns of its table */
    public static java.sql.ResultSet sqlFields(Connection db, String name) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        for (String column : new String[] {"FIELD_NAME", "COLUMN_NUMBER", "HIDDEN", "COLLECTION_TYPE", "REFERENCE_CLASS", "DATATYPE", "ELEMENT_TYPE"})
            rs.addColumn(column, column.equals("COLUMN_NUMBER") ? Types.INTEGER : Types.VARCHAR, 200, 0);
        if (name == null || db.getMetaData().getURL().startsWith("jdbc:columnlist"))
            return rs;
        Classes.ClassDef c = Classes.find(db, name);
        if (c == null || c.table == null)
            c = Classes.byTable(db, name);
        if (c == null)
            return rs;
        if (c.idColumn != null)
            rs.addRow(c.idColumn, 1, "YES", null, null, Classes.datatypeOf(c.idJdbcType), null);
        for (Classes.Prop p : c.props)
            rs.addRow(p.column, p.slot, "NO", p.collection == null ? null : p.collection.toUpperCase(),
                    p.kind == 'o' ? p.type : null, p.type, p.collection == null ? null : p.type);
        return rs;
    }

    /** the rows of %Dictionary.ClassDefinition: NAME, CLIENTNAME (none has a client name) */
    public static java.sql.ResultSet classes(Connection db) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("NAME", Types.VARCHAR, 200, 0);
        rs.addColumn("CLIENTNAME", Types.VARCHAR, 200, 0);
        if (!db.getMetaData().getURL().startsWith("jdbc:columnlist"))
            for (String name : Classes.names(db))
                rs.addRow(name, null);
        return rs;
    }

    /**
     * The %Dictionary.ClassDefinition (id: a class name) or %Dictionary.PropertyDefinition (id:
     * "Class||Property") of a class of the namespace as an object, with its Parameters: a class's
     * from "%DICTIONARY".PARAMETERDEFINITION, a property's MAXLEN the length of its column; null
     * for none.
     */
    static Binding.Instance definition(Session s, Classes.ClassDef def, Object id) throws SQLException {
        String[] names = String.valueOf(id).split("\\|\\|", -1);
        Classes.ClassDef c = Classes.find(s.db, names[0]);
        Classes.Prop p = c == null || names.length != 2 ? null : c.prop(names[1]);
        String sql;
        Object[] args;
        if (c != null && names.length == 1 && def.name.equals("%Dictionary.ClassDefinition")) {
            sql = "SELECT NAME, DEFAULTVALUE FROM \"%DICTIONARY\".PARAMETERDEFINITION WHERE UPPER(PARENT) = UPPER(?)";
            args = new Object[] {c.name};
        } else if (p != null && def.name.equals("%Dictionary.PropertyDefinition")) {
            sql = "SELECT 'MAXLEN', CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ?"
                    + " AND TABLE_NAME = ? AND COLUMN_NAME = ? AND CHARACTER_MAXIMUM_LENGTH IS NOT NULL";
            args = new Object[] {c.schema, c.table, p.column};
        } else
            return null;
        Map<String, Object> parameters = new LinkedHashMap<>();
        try (PreparedStatement ps = s.db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                parameters.put(rs.getString(1), rs.getString(2));
        }
        Binding.Instance i = new Binding.Instance(def);
        i.id = id;
        i.values.put("Parameters", parameters);
        return i;
    }
}
