/*
 * Part of the stand-in for the database server (see CacheServer): the class model. A persistent
 * class is a table of the namespace's H2 database; the server's own library classes the client
 * needs are described in a small table here.
 */
package standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classes by name. Class Pkg.Name is table Name of schema Pkg (found ignoring case, reported as
 * the H2 catalog spells it); each column is a property whose slot (the node of its value in an
 * object record) is the column number; the ID column is the object id, hidden, not a property.
 * A single-column foreign key to another table's ID makes an object property of that table's
 * class, a CLOB or BLOB a stream property, an ARRAY a list of datatypes; unique indices are
 * candidate keys. A persistent class inherits from %Library.Persistent (and %Library.Populate);
 * its key methods <code>&lt;Key&gt;Open</code> and <code>&lt;Key&gt;Exists</code> are its own. A serial class
 * Pkg.Name is a ROW domain Name of schema Pkg, each field a property; a column of that domain is
 * a serial property.
 * <p>
 * SQL may name the server's schemas (%Dictionary.ClassDefinition): {@link #toH2} turns each
 * %Schema into the quoted H2 schema "%SCHEMA", where {@link Metadata} keeps what it serves, and
 * spells unquoted schema names as the catalog has them (H2 finds tables and columns ignoring
 * case, schemas not).
 */
final class Classes {

    static final int REGISTERED = 0;
    static final int PERSISTENT = 1;
    static final int SERIAL = 2;
    static final int DATATYPE = 3;

    /** a property; kind 'd' datatype, 'o' persistent object, 's' serial object, 'c'/'b' character/binary stream */
    static final class Prop {
        String name;
        String column;          /* its SQL column, null in a system class */
        int slot;
        char kind;
        String type;            /* class of the value, of the elements for a collection */
        String collection;      /* "list", "array" or null */
        boolean required;
        int jdbcType;
        String sqlType;

        boolean isObject() {
            return kind != 'd' || collection != null;
        }
    }

    /** a candidate key: a unique index or the primary key */
    static final class Key {
        String name;
        boolean primary;
        final List<Prop> props = new ArrayList<>();
    }

    /** a foreign key */
    static final class Ref {
        String name;
        String referencedClass;
        String onDelete;
        String onUpdate;
        boolean toId;           /* one column referring to the ID of the other table */
        final List<Prop> props = new ArrayList<>();
    }

    static final class Arg {
        String name;
        String type;
        boolean byRef;
        String defaultValue;    /* null for none */
    }

    static final class Method {
        String name;
        String returnType;      /* null for none */
        boolean classMethod;
        String declaredIn;
        final List<Arg> args = new ArrayList<>();
    }

    /** a class */
    static final class ClassDef {
        String name;
        String superName;
        int kind;
        boolean isAbstract;
        String javaClass;
        String schema;          /* the table of a persistent class, else null */
        String table;
        String idColumn;        /* null: the rows have none and _ROWID_ stands in */
        int idSlot;
        int idJdbcType = Types.INTEGER;
        final List<Prop> props = new ArrayList<>();
        final List<Key> keys = new ArrayList<>();
        final List<Ref> refs = new ArrayList<>();
        final List<Method> methods = new ArrayList<>();    /* declared here */

        String packageName() {
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(0, dot);
        }

        Prop prop(String propName) {
            for (Prop p : props)
                if (p.name.equalsIgnoreCase(propName))
                    return p;
            return null;
        }

        /** the quoted SQL name of the table */
        String sqlTable() {
            return '"' + schema + "\".\"" + table + '"';
        }

        /** its superclasses: a class with a table extends %Library.Populate too */
        List<String> supers() {
            List<String> supers = new ArrayList<>();
            if (superName != null)
                supers.add(superName);
            if (table != null)
                supers.add("%Library.Populate");
            return supers;
        }

        /** the methods declared here and those inherited, nearest first */
        List<Method> allMethods(Connection db) throws SQLException {
            List<Method> all = new ArrayList<>(methods);
            for (ClassDef c = find(db, superName); c != null; c = find(db, c.superName))
                for (Method m : c.methods)
                    if (all.stream().noneMatch(x -> x.name.equals(m.name)))
                        all.add(m);
            return all;
        }
    }

    /* datatypes: name, Java type, JDBC type */
    private static final Object[][] DATATYPES = {
        {"%Library.String", "java.lang.String", Types.VARCHAR},
        {"%Library.Integer", "java.lang.Integer", Types.INTEGER},
        {"%Library.SmallInt", "java.lang.Short", Types.SMALLINT},
        {"%Library.TinyInt", "java.lang.Byte", Types.TINYINT},
        {"%Library.BigInt", "java.lang.Long", Types.BIGINT},
        {"%Library.Numeric", "java.math.BigDecimal", Types.NUMERIC},
        {"%Library.Double", "java.lang.Double", Types.DOUBLE},
        {"%Library.Boolean", "java.lang.Boolean", Types.BIT},
        {"%Library.Date", "java.sql.Date", Types.DATE},
        {"%Library.Time", "java.sql.Time", Types.TIME},
        {"%Library.TimeStamp", "java.sql.Timestamp", Types.TIMESTAMP},
        {"%Library.Binary", "byte[]", Types.VARBINARY},
        {"%Library.List", "com.selberix.objects.SList", Types.VARBINARY},
        {"%Library.Status", "com.selberix.objects.StatusCode", Types.VARCHAR},
    };

    /*
     * The system classes: name | super | kind (0-3, "a" abstract) | Java class | properties |
     * methods. A property is name:type, a type S I B L X (string, integer, boolean, %List,
     * binary), LG.X (%Compiler.LG.X) or a class name, *type a list, #type an array. A method is
     * [c ]name(arg:type[=default], &byref:type, ...)[ type], c for a class method.
     */
    private static final String[] SYSTEM = {
        "%Library.RegisteredObject||0a|com.selberix.classes.RegisteredObject||"
            + "c %New(initvalue:S=) %Library.RegisteredObject;%ClassName(fullname:B=0) S;c %IsA(isclass:S) I;"
            + "c %PackageName() S;%ConstructClone(deep:I=0,&cloned:S) %Library.RegisteredObject;%IsModified() I;"
            + "%NormalizeObject() %Library.Status;%ValidateObject(force:I=0) %Library.Status",
        "%Library.Persistent|%Library.RegisteredObject|1a|com.selberix.classes.Persistent||"
            + "c %OpenId(id:S,concurrency:I=-1,&sc:%Library.Status) %Library.Persistent;"
            + "c %Open(oid:X,concurrency:I=-1,&sc:%Library.Status) %Library.Persistent;"
            + "c %DeleteId(id:S,concurrency:I=-1) %Library.Status;c %Delete(oid:X,concurrency:I=-1) %Library.Status;"
            + "c %ExistsId(id:S) B;c %Exists(oid:X) B;%Save(related:I=1) %Library.Status;%Id() S;%Oid() X;"
            + "%Reload() %Library.Status;c %KillExtent() %Library.Status;c %BuildIndices(idxlist:S=) %Library.Status;"
            + "c %DeleteExtent(concurrency:I=-1,&deletecount:I,&instancecount:I) %Library.Status;"
            + "%DowngradeConcurrency(concurrency:I) %Library.Status;%UpgradeConcurrency(concurrency:I) %Library.Status;"
            + "c Populate(count:I=10,verbose:I=0) I",
        "%Library.Populate|%Library.RegisteredObject|0a|com.selberix.classes.Populate||c Populate(count:I=10,verbose:I=0) I",
        "%Library.SerialObject|%Library.RegisteredObject|2a|com.selberix.classes.SerialObject||",
        "%Library.ListOfObjects|%Library.RegisteredObject|0|com.selberix.classes.ListOfObjects|ElementType:S|" + collectionMethods("%Library.RegisteredObject"),
        "%Library.ArrayOfObjects|%Library.RegisteredObject|0|com.selberix.classes.ArrayOfObjects|ElementType:S|" + collectionMethods("%Library.RegisteredObject"),
        "%Library.ListOfDataTypes|%Library.RegisteredObject|0|com.selberix.classes.ListOfDataTypes|ElementType:S|" + collectionMethods("S"),
        "%Library.ArrayOfDataTypes|%Library.RegisteredObject|0|com.selberix.classes.ArrayOfDataTypes|ElementType:S|" + collectionMethods("S"),
        "%Library.RelationshipObject|%Library.RegisteredObject|0|com.selberix.classes.RelationshipObject|ElementType:S|"
            + collectionMethods("%Library.RegisteredObject") + ";Relate(obj:%Library.RegisteredObject);UnRelate(obj:%Library.RegisteredObject)",
        "%Library.CharacterStream|%Library.RegisteredObject|0|com.selberix.classes.CharacterStream|Size:I|" + streamMethods(),
        "%Library.BinaryStream|%Library.RegisteredObject|0|com.selberix.classes.BinaryStream|Size:I|" + streamMethods(),
        "%Library.FileBinaryStream|%Library.BinaryStream|0|com.selberix.classes.FileBinaryStream|Filename:S|"
            + "LinkToFile(filename:S) %Library.Status",
        "%Library.File|%Library.RegisteredObject|0|com.selberix.classes.File|Name:S|"
            + "c Exists(filename:S) B;c Delete(filename:S) B;Open(mode:S=) B;Write(data:S) %Library.Status;"
            + "Read(&len:I=32000) S;Close()",
        "%Library.CPPStoredProc|%Library.RegisteredObject|0|com.selberix.classes.CPPStoredProc||"
            + "c getJavaClassDef(className:S,&def:LG.JavaClassDef,b1:B,b2:B,flags:S,b3:B,&serialState:X,b4:B,aggDecls:B) %Library.Status;"
            + "c getJavaClassDefByTable(tableName:S,&def:LG.JavaClassDef,b1:B,b2:B,flags:S,b3:B,&serialState:X,b4:B,aggDecls:B) %Library.Status;"
            + "c getLGMeta(&meta:L,&error:S) %Library.Status",
        "%XML.Writer|%Library.RegisteredObject|0|com.selberix.classes.XML.Writer|Charset:S DefaultNamespace:S NoXMLDeclaration:B Indent:B|"
            + "OutputToString() %Library.Status;StartDocument() %Library.Status;RootElement(tag:S,namespace:S=) %Library.Status;"
            + "RootObject(object:%Library.RegisteredObject,tag:S=,namespace:S=) %Library.Status;"
            + "Object(object:%Library.RegisteredObject,tag:S=,namespace:S=) %Library.Status;EndRootElement() %Library.Status;"
            + "EndDocument() %Library.Status;GetXMLString(&sc:%Library.Status) S",
        "%XML.Reader|%Library.RegisteredObject|0|com.selberix.classes.XML.Reader||"
            + "OpenString(xml:S) %Library.Status;Correlate(tag:S,className:S);Next(&object:%Library.RegisteredObject,&sc:%Library.Status) I",
        "%Dictionary.ClassDefinition|%Library.Persistent|1|com.selberix.classes.Dictionary.ClassDefinition|Name:S ClientName:S Super:S Parameters:#S|",
        "%Dictionary.PropertyDefinition|%Library.Persistent|1|com.selberix.classes.Dictionary.PropertyDefinition|Name:S Type:S Parameters:#S|",
        "%Dictionary.CompiledProperty|%Library.Persistent|1|com.selberix.classes.Dictionary.CompiledProperty|Name:S Type:S ClientName:S|",
        "%Compiler.LG.JavaClassDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaClassDef|ClientClassDef:LG.MetaClassDef "
            + "supers:*LG.JavaClassDefPointer properties:*LG.JavaPropDef methods:*LG.JavaMethodDef columns:*LG.JavaColumnDef "
            + "indices:*LG.JavaIndexDef foreignKeys:*LG.JavaForeignKeyDef table:LG.JavaTableDef serialState:L javaClassName:S "
            + "javaIClassName:S javaPClassName:S javaPackage:S parentClass:S parent:S rowIdJDBCCode:I schemaName:S tableName:S "
            + "typeId:I isChild:B VersionChecking:B VersionProperty:S IdPlaceholder:S EagerFetchRequired:B JavaImplements:S|",
        "%Compiler.LG.MetaClassDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.MetaClassDef|name:S _package:S _super:S "
            + "classType:I dict:*S isAbstract:B hasDeleteId:B hasExistsId:B hasOpen:B hasOpenId:B queries:*LG.MetaQueryDef|",
        "%Compiler.LG.JavaClassDefPointer|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaClassDefPointer|JavaClassDef:LG.JavaClassDef Name:I|",
        "%Compiler.LG.MetaElemDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.MetaElemDef|name:S clientTypeId:I "
            + "clientObjTypeId:I clientObjTypeClassifier:I colnElemTypeId:I colnElemObjTypeClassifier:I colnElemType:I "
            + "colnElemInverse:S displayList:L valueList:L|",
        "%Compiler.LG.JavaElemDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaElemDef|name:S "
            + "cacheType:LG.JavaClassDefPointer type:I AccessorName:I JDBCType:I RealClass:I|",
        "%Compiler.LG.JavaPropDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaPropDef|prop:LG.MetaElemDef "
            + "jprop:LG.JavaElemDef DeclaredType:I AccessPolicy:I ii:I jj:I modFlag:I calculated:I definedGet:I definedSet:I "
            + "relationshipClassifier:I projectsAsChildTable:B sqlComputed:B hasGet:B hasSet:B hasGetAsMtd:B hasSetAsMtd:B "
            + "isTransient:B isRequired:B childTableName:S Getter:S childTableColumns:*LG.JavaColumnDef|",
        "%Compiler.LG.JavaMethodDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaMethodDef|methodName:S "
            + "jmethodName:S sqlName:S firstDefaultArg:I isDefinedInClass:B isSQLProc:B conflictingSignature:B isClassMtd:B "
            + "isJavaMethod:B isSpecialMethod:B _res:LG.MetaElemDef jres:LG.JavaElemDef jargs:*LG.JavaMtdArgDef|",
        "%Compiler.LG.JavaMtdArgDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaMtdArgDef|arg:LG.MetaElemDef "
            + "jarg:LG.JavaElemDef defaultVal:S isByRef:B isDefault:B|",
        "%Compiler.LG.JavaColumnDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaColumnDef|name:S propName:S "
            + "ExternalName:S colNumber:I containingColumn:I DataTypeColumn:I JDBCCode:I classType:I IsReference:B isHidden:B "
            + "isRowID:B isXClassName:B isEmbedded:B isContainedInEmbedded:B ToBeInstantiatedFromEmbedded:B isDefinedInSuper:B "
            + "Insertable:B Updateable:B DataType:I ReferenceClass:I Invoker:I NativeClass:I CollectionType:I|",
        "%Compiler.LG.JavaIndexDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaIndexDef|Name:S SqlName:S "
            + "ObjectName:S Type:S Properties:S Condition:S Data:S Description:S Extent:B IdKey:B PrimaryKey:B Unique:B "
            + "Runnable:B SequenceNumber:I Parameters:#S ColumnNumberList:*S|",
        "%Compiler.LG.JavaForeignKeyDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaForeignKeyDef|Name:S "
            + "SqlName:S ReferencedClass:S ReferencedKey:S OnDelete:S OnUpdate:S Description:S Internal:B SequenceNumber:I "
            + "PropertiesList:*S|",
        "%Compiler.LG.JavaConstraintDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaConstraintDef|"
            + "ConstraintSQLName:S ConstraintObjectName:S Runnable:I ConstraintData:*S|",
        "%Compiler.LG.JavaTableDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.JavaTableDef|HasPrimaryKey:B "
            + "PrimaryKey:LG.JavaConstraintDef Constraints:*LG.JavaConstraintDef|",
        "%Compiler.LG.MetaQueryDef|%Library.SerialObject|2|com.selberix.classes.Compiler.LG.MetaQueryDef|queryName:S "
            + "storedProcName:S numParams:I defaultArgs:L colNames:L formalSpecParsed:X|",
    };

    private static String collectionMethods(String element) {
        return "Count() I;GetAt(key:S) " + element + ";SetAt(element:" + element + ",key:S) %Library.Status;"
            + "InsertAt(element:" + element + ",key:I) %Library.Status;Insert(element:" + element + ") %Library.Status;"
            + "RemoveAt(key:S) " + element + ";Clear() %Library.Status;Find(element:" + element + ",key:S=) S;"
            + "Next(key:S=) S;Previous(key:S=) S;GetNext(&key:S) " + element + ";GetPrevious(&key:S) " + element
            + ";IsDefined(key:S) B";
    }

    private static String streamMethods() {
        return "Read(&len:I=32000) S;Write(data:S) %Library.Status;Rewind() %Library.Status;Clear() %Library.Status;"
            + "CopyFrom(source:%Library.RegisteredObject) %Library.Status;SizeGet() I";
    }

    /**
     * Holds only the datatype classes and library classes listed above, keyed by name in capitals.
     * A library class name that is not in those two tables finds no system class in this stub,
     * whereas the server it stands in for has a much larger class library.
     */
    private static final Map<String, ClassDef> system = new LinkedHashMap<>();

    static {
        for (Object[] d : DATATYPES) {
            ClassDef c = new ClassDef();
            c.name = (String) d[0];
            c.kind = DATATYPE;
            c.javaClass = (String) d[1];
            system.put(c.name.toUpperCase(Locale.ROOT), c);
        }
        for (String s : SYSTEM) {
            String[] part = s.split("\\|", -1);
            ClassDef c = new ClassDef();
            c.name = part[0];
            c.superName = part[1].isEmpty() ? null : part[1];
            c.kind = part[2].charAt(0) - '0';
            c.isAbstract = part[2].endsWith("a");
            c.javaClass = part[3];
            for (String p : part[4].trim().split(" ")) {
                if (p.isEmpty())
                    continue;
                Prop prop = new Prop();
                prop.name = p.substring(0, p.indexOf(':'));
                prop.slot = c.props.size() + 1;
                String t = p.substring(p.indexOf(':') + 1);
                if (t.startsWith("*") || t.startsWith("#")) {
                    prop.collection = t.startsWith("*") ? "list" : "array";
                    t = t.substring(1);
                }
                prop.type = type(t);
                prop.kind = isDatatype(prop.type) ? 'd' : prop.type.startsWith("%Compiler.LG.") ? 's' : 'o';
                prop.jdbcType = prop.kind == 'd' ? (Integer) datatype(prop.type)[2] : Types.OTHER;
                c.props.add(prop);
            }
            for (String m : part[5].split(";")) {
                if (!m.trim().isEmpty())
                    c.methods.add(method(c.name, m.trim()));
            }
            system.put(c.name.toUpperCase(Locale.ROOT), c);
        }
    }

    private Classes() {
    }

    private static String type(String t) {
        switch (t) {
        case "S": return "%Library.String";
        case "I": return "%Library.Integer";
        case "B": return "%Library.Boolean";
        case "L": return "%Library.List";
        case "X": return "%Library.Binary";
        default: return t.startsWith("LG.") ? "%Compiler." + t : t;
        }
    }

    private static boolean isDatatype(String name) {
        return datatype(name) != null;
    }

    /** name, Java type and JDBC type of a datatype class, null for another class */
    static Object[] datatype(String name) {
        for (Object[] d : DATATYPES)
            if (((String) d[0]).equalsIgnoreCase(name))
                return d;
        return null;
    }

    /* [c ]name(arg:type[=default], &arg:type)[ type] */
    private static Method method(String declaredIn, String text) {
        Method m = new Method();
        m.declaredIn = declaredIn;
        m.classMethod = text.startsWith("c ");
        if (m.classMethod)
            text = text.substring(2);
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        m.name = text.substring(0, open);
        String ret = text.substring(close + 1).trim();
        m.returnType = ret.isEmpty() ? null : type(ret);
        for (String a : text.substring(open + 1, close).split(",")) {
            if (a.isEmpty())
                continue;
            Arg arg = new Arg();
            arg.byRef = a.startsWith("&");
            String t = a.substring(a.indexOf(':') + 1);
            arg.name = a.substring(arg.byRef ? 1 : 0, a.indexOf(':'));
            int eq = t.indexOf('=');
            if (eq >= 0) {
                arg.defaultValue = t.substring(eq + 1);
                t = t.substring(0, eq);
            }
            arg.type = type(t);
            m.args.add(arg);
        }
        return m;
    }

    /** a system class by name (any case), null for another */
    static ClassDef system(String name) {
        return system.get(name.toUpperCase(Locale.ROOT));
    }

    static Iterable<ClassDef> systemClasses() {
        return system.values();
    }

    /** the names of all classes: the system classes, then those of the tables */
    static List<String> names(Connection db) throws SQLException {
        List<String> names = new ArrayList<>();
        for (ClassDef c : system.values())
            names.add(c.name);
        try (ResultSet rs = db.getMetaData().getTables(null, null, null, new String[] {"TABLE", "BASE TABLE"})) {
            while (rs.next())
                if (isUserSchema(rs.getString("TABLE_SCHEM")))
                    names.add(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
        }
        names.addAll(Proxies.names(db));
        return names;
    }

    private static boolean isUserSchema(String schema) {
        return !schema.startsWith("%") && !schema.equals("INFORMATION_SCHEMA");
    }

    /** the class of that name (any case), null when there is none */
    static ClassDef find(Connection db, String name) throws SQLException {
        if (name == null || name.isEmpty())
            return null;
        ClassDef c = system.get(name.toUpperCase(Locale.ROOT));
        if (c != null)
            return c;
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return null;
        c = table(db, name.substring(0, dot), name.substring(dot + 1));
        c = c != null ? c : serial(db, name.substring(0, dot), name.substring(dot + 1));
        return c != null ? c : Proxies.find(db, name);
    }

    /** the serial class of a ROW domain, null when there is none */
    private static ClassDef serial(Connection db, String schema, String domain) throws SQLException {
        ClassDef c = new ClassDef();
        try (PreparedStatement ps = db.prepareStatement("SELECT OBJECT_SCHEMA, OBJECT_NAME, FIELD_NAME, ORDINAL_POSITION, DATA_TYPE"
                + " || COALESCE('(' || CHARACTER_MAXIMUM_LENGTH || ')', '(' || DECLARED_NUMERIC_PRECISION || ', ' || DECLARED_NUMERIC_SCALE || ')', '')"
                + " FROM INFORMATION_SCHEMA.FIELDS WHERE OBJECT_TYPE = 'DOMAIN' AND UPPER(OBJECT_SCHEMA) = UPPER(?)"
                + " AND UPPER(OBJECT_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, schema);
            ps.setString(2, domain);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                c.name = rs.getString(1) + "." + rs.getString(2);
                Prop p = new Prop();
                p.name = p.column = rs.getString(3);
                p.slot = rs.getInt(4);
                p.sqlType = rs.getString(5);
                column(p, elementType(p.sqlType));
                c.props.add(p);
            }
        }
        if (c.name == null || !isUserSchema(schema))
            return null;
        c.superName = "%Library.SerialObject";
        c.kind = SERIAL;
        c.javaClass = c.name;
        return c;
    }

    /** the class of an SQL table [schema.]table (any case; no schema is PUBLIC), null when there is none */
    static ClassDef byTable(Connection db, String sqlName) throws SQLException {
        String name = sqlName.replace("\"", "");
        int dot = name.lastIndexOf('.');
        return table(db, dot < 0 ? "PUBLIC" : name.substring(0, dot), name.substring(dot + 1));
    }

    private static ClassDef table(Connection db, String schema, String table) throws SQLException {
        ClassDef c = new ClassDef();
        try (PreparedStatement ps = db.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?) AND TABLE_TYPE = 'BASE TABLE'")) {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            if (!rs.next() || !isUserSchema(rs.getString(1)))
                return null;
            c.schema = rs.getString(1);
            c.table = rs.getString(2);
        }
        c.name = c.schema + "." + c.table;
        c.superName = "%Library.Persistent";
        c.kind = PERSISTENT;
        c.javaClass = c.name;
        DatabaseMetaData md = db.getMetaData();
        Map<String, Prop> byColumn = new LinkedHashMap<>();
        try (ResultSet rs = md.getColumns(null, c.schema, c.table, null)) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                int type = rs.getInt("DATA_TYPE");
                if (column.equalsIgnoreCase("ID")) {
                    c.idColumn = column;
                    c.idSlot = rs.getInt("ORDINAL_POSITION");
                    c.idJdbcType = type;
                    continue;
                }
                Prop p = new Prop();
                p.name = column;
                p.column = column;
                p.slot = rs.getInt("ORDINAL_POSITION");
                p.required = rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls;
                p.sqlType = rs.getString("TYPE_NAME");
                column(p, type);
                byColumn.put(column, p);
                c.props.add(p);
            }
        }
        try (ResultSet rs = md.getImportedKeys(null, c.schema, c.table)) {
            Ref r = null;
            while (rs.next()) {
                if (rs.getInt("KEY_SEQ") == 1) {
                    r = new Ref();
                    r.name = rs.getString("FK_NAME");
                    r.referencedClass = rs.getString("PKTABLE_SCHEM") + "." + rs.getString("PKTABLE_NAME");
                    r.onUpdate = rule(rs.getInt("UPDATE_RULE"));
                    r.onDelete = rule(rs.getInt("DELETE_RULE"));
                    r.toId = rs.getString("PKCOLUMN_NAME").equalsIgnoreCase("ID");
                    c.refs.add(r);
                }
                r.props.add(byColumn.get(rs.getString("FKCOLUMN_NAME")));
            }
        }
        try (PreparedStatement ps = db.prepareStatement("SELECT COLUMN_NAME, DOMAIN_SCHEMA, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND DOMAIN_NAME IS NOT NULL")) {
            ps.setString(1, c.schema);
            ps.setString(2, c.table);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ClassDef d = byColumn.containsKey(rs.getString(1)) ? serial(db, rs.getString(2), rs.getString(3)) : null;
                if (d != null) {
                    byColumn.get(rs.getString(1)).kind = 's';
                    byColumn.get(rs.getString(1)).type = d.name;
                }
            }
        }
        for (Ref r : c.refs) {
            if (r.toId && r.props.size() == 1 && r.props.get(0) != null) {
                r.props.get(0).kind = 'o';
                r.props.get(0).type = r.referencedClass;
            }
        }
        Map<String, Key> keys = new LinkedHashMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, c.schema, c.table)) {
            while (rs.next())
                addToKey(keys, rs.getString("PK_NAME"), byColumn.get(rs.getString("COLUMN_NAME")), true);
        }
        try (ResultSet rs = md.getIndexInfo(null, c.schema, c.table, true, false)) {
            while (rs.next())
                if (rs.getString("COLUMN_NAME") != null && !rs.getString("INDEX_NAME").startsWith("PRIMARY_KEY"))
                    addToKey(keys, rs.getString("INDEX_NAME"), byColumn.get(rs.getString("COLUMN_NAME")), false);
        }
        for (Key k : keys.values()) {
            if (k.props.contains(null))
                continue;       /* on the ID: the id key, not a candidate key */
            c.keys.add(k);
            Method open = method(c.name, "c " + k.name + "Open(" + keyArgs(k) + "concurrency:I=-1,&sc:%Library.Status) " + c.name);
            c.methods.add(open);
            c.methods.add(method(c.name, "c " + k.name + "Exists(" + keyArgs(k) + "&id:S) B"));
        }
        c.keys.sort((a, b) -> Boolean.compare(b.primary, a.primary));
        return c;
    }

    private static String keyArgs(Key k) {
        StringBuilder sb = new StringBuilder();
        for (Prop p : k.props)
            sb.append(p.name).append(':').append(p.kind == 'd' ? p.type : "S").append(',');
        return sb.toString();
    }

    private static void addToKey(Map<String, Key> keys, String name, Prop p, boolean primary) {
        Key k = keys.get(name);
        if (k == null) {
            k = new Key();
            k.name = name;
            keys.put(name, k);
        }
        k.primary |= primary;
        if (!k.props.contains(p) || p == null)
            k.props.add(p);
    }

    private static String rule(int rule) {
        switch (rule) {
        case DatabaseMetaData.importedKeyCascade: return "cascade";
        case DatabaseMetaData.importedKeySetNull: return "setnull";
        case DatabaseMetaData.importedKeySetDefault: return "setdefault";
        default: return "noaction";
        }
    }

    /* a property's kind and type from its column's JDBC type */
    private static void column(Prop p, int jdbcType) {
        p.jdbcType = jdbcType;
        p.kind = 'd';
        p.collection = null;
        switch (jdbcType) {
        case Types.CLOB:
        case Types.NCLOB:
            p.kind = 'c';
            p.type = "%Library.CharacterStream";
            return;
        case Types.BLOB:
            p.kind = 'b';
            p.type = "%Library.BinaryStream";
            return;
        case Types.ARRAY:
            p.collection = "list";
            p.type = datatypeOf(elementType(p.sqlType));
            return;
        default:
            p.type = datatypeOf(jdbcType);
        }
    }

    private static int elementType(String sqlType) {
        String t = sqlType == null ? "" : sqlType.replace(" ARRAY", "").toUpperCase(Locale.ROOT);
        if (t.startsWith("INT"))
            return Types.INTEGER;
        if (t.startsWith("BIGINT"))
            return Types.BIGINT;
        if (t.startsWith("DOUBLE") || t.startsWith("REAL") || t.startsWith("FLOAT"))
            return Types.DOUBLE;
        if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL"))
            return Types.NUMERIC;
        if (t.startsWith("BOOLEAN"))
            return Types.BOOLEAN;
        if (t.startsWith("DATE") || t.startsWith("TIME"))
            return t.startsWith("DATE") ? Types.DATE : t.startsWith("TIMESTAMP") ? Types.TIMESTAMP : Types.TIME;
        return Types.VARCHAR;
    }

    /** the datatype class of a JDBC type */
    static String datatypeOf(int jdbcType) {
        switch (jdbcType) {
        case Types.INTEGER: return "%Library.Integer";
        case Types.SMALLINT: return "%Library.SmallInt";
        case Types.TINYINT: return "%Library.TinyInt";
        case Types.BIGINT: return "%Library.BigInt";
        case Types.NUMERIC:
        case Types.DECIMAL: return "%Library.Numeric";
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL: return "%Library.Double";
        case Types.BIT:
        case Types.BOOLEAN: return "%Library.Boolean";
        case Types.DATE: return "%Library.Date";
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE: return "%Library.Time";
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE: return "%Library.TimeStamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: return "%Library.Binary";
        default: return "%Library.String";
        }
    }

    private static final Pattern SERVER_SCHEMA = Pattern.compile("(?<![\\w\"%])%(\\w+)\\.");

    /**
     * SQL as H2 runs it: %Schema. becomes "%SCHEMA"., and an unquoted schema name that the
     * catalog spells otherwise than in capitals is quoted in the catalog's spelling.
     */
    static String toH2(Connection db, String sql) throws SQLException {
        if (sql.indexOf('%') >= 0) {
            Matcher m = SERVER_SCHEMA.matcher(sql);
            StringBuffer sb = new StringBuffer();
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement("\"%" + m.group(1).toUpperCase(Locale.ROOT) + "\"."));
            sql = m.appendTail(sb).toString();
        }
        try (ResultSet rs = db.createStatement().executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")) {
            while (rs.next()) {
                String s = rs.getString(1);
                if (s.equals(s.toUpperCase(Locale.ROOT)) || s.startsWith("%"))
                    continue;
                sql = sql.replaceAll("(?i)(?<![\\w\"%.])" + Pattern.quote(s) + "(?=\\s*\\.)", Matcher.quoteReplacement('"' + s + '"'));
            }
        }
        return sql;
    }
}
