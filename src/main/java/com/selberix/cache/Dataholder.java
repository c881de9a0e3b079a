package com.selberix.cache;

import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.StatusCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A typed value: an argument, a property value or a return value of a server call.
 * <p>
 * Type codes (getType): 1 boolean, 2 int, 3 short, 4 long, 5 byte, 6 float, 8 double,
 * 16 BigDecimal, 17 char, 24 String, 32 byte[], 64 java.sql.Date, 128 java.sql.Time,
 * 256 java.sql.Timestamp, 512 an oref (int) sent as an object, 1025 Oid, 1026 CacheObject,
 * 1028 Id, 1032 SList, 2048 a java.util.Collection or Map, 4096 one raw item of a server reply
 * (kept in a list of its own).
 * <p>
 * Value encoding (stuff), one list item per value unless said otherwise:
 * <ul>
 * <li>null (of any type) - undefined item;</li>
 * <li>boolean - integer 1 or 0; int, short, long, byte - integer; float, double - double;
 * BigDecimal - decimal;</li>
 * <li>char, String - string; byte[] - string of the bytes;</li>
 * <li>Date, Time, Timestamp - string "yyyy-mm-dd", "hh:mm:ss", "yyyy-mm-dd hh:mm:ss[.f]";</li>
 * <li>oref (512) and CacheObject (1026) - integer oref;</li>
 * <li>Oid - string of the oid bytes (the $LIST(id, class)); Id - string; SList - string of the
 * list bytes;</li>
 * <li>Collection - one item holding a nested list with the elements, each encoded as here;
 * Map - the same with key, value, key, value...;</li>
 * <li>raw item (4096) - the item as it came from the server.</li>
 * </ul>
 * Dates read from the server may also be numbers: days since 1840-12-31 for a date, seconds
 * since midnight for a time.
 */
public class Dataholder implements Serializable {

    /**
     * Each code below is the value getType returns and the key that getObject(int) and stuff
     * switch on; changing one changes the list encoding.
     */
    public static final int BOOLEAN = 1;
    public static final int INTEGER = 2;
    public static final int SHORT = 3;
    public static final int LONG = 4;
    public static final int BYTE = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 8;
    public static final int DECIMAL = 16;
    public static final int CHARACTER = 17;
    public static final int STRING = 24;
    public static final int BINARY = 32;
    public static final int DATE = 64;
    public static final int TIME = 128;
    public static final int TIMESTAMP = 256;
    public static final int OREF = 512;
    public static final int OID = 1025;
    public static final int OBJECT = 1026;
    public static final int ID = 1028;
    public static final int LIST = 1032;
    public static final int COLLECTION = 2048;
    public static final int ITEM = 4096;

    /** 1840-12-31, day 0 of the server's date count, in days since 1970-01-01. */
    private static final long HOROLOG_EPOCH_DAY = -47117;

    private int mType;
    private Object mValue;

    public Dataholder(int type, Object value) {
        mType = type;
        mValue = value;
    }

    public Dataholder(boolean value) {
        this(BOOLEAN, Boolean.valueOf(value));
    }

    public Dataholder(Boolean value) {
        this(BOOLEAN, value);
    }

    public Dataholder(int value) {
        this(INTEGER, Integer.valueOf(value));
    }

    public Dataholder(Integer value) {
        this(INTEGER, value);
    }

    public Dataholder(String value) {
        this(STRING, value);
    }

    public Dataholder(byte[] value) {
        this(BINARY, value);
    }

    public Dataholder(CacheObject value) {
        this(OBJECT, value);
    }

    /** Holds the handle's proxy. */
    public Dataholder(ObjectHandle value) {
        this(OBJECT, value == null ? null : value.getProxy());
    }

    public Dataholder(Oid value) {
        this(OID, value);
    }

    public Dataholder(SList value) {
        this(LIST, value);
    }

    /**
     * A holder typed by the value's Java class; null gives a null String.
     */
    public static Dataholder create(Object value) {
        // An existing holder is returned itself, not copied.
        if (value instanceof Dataholder)
            return (Dataholder) value;
        // Checked before typeOf, so a handle is stored as its proxy with type OBJECT.
        if (value instanceof ObjectHandle)
            return new Dataholder((ObjectHandle) value);
        // A null of unknown type becomes a null String; stuff writes it as an undefined item.
        if (value == null)
            return new Dataholder(STRING, null);
        int type = typeOf(value.getClass());
        // A class with no type code is kept as its toString() text with type STRING.
        return new Dataholder(type < 0 ? STRING : type, type < 0 ? value.toString() : value);
    }

    private static int typeOf(Class c) {
        // CacheObject and collections are matched by class before the name lookup, so subclasses
        // are found too.
        if (CacheObject.class.isAssignableFrom(c))
            return OBJECT;
        if (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c))
            return COLLECTION;
        // java.sql.Time and Timestamp extend java.util.Date, so they are excluded here and reach
        // their own codes by name.
        if (java.util.Date.class.isAssignableFrom(c) && !java.sql.Time.class.isAssignableFrom(c)
                && !java.sql.Timestamp.class.isAssignableFrom(c))
            return DATE;
        // For byte[] getName() is "[B", which is why toIntType accepts that form too.
        return toIntType(c.getName());
    }

    /**
     * The type code for a Java type name ("int", "java.lang.Integer", "byte[]", ...), or -1 when
     * the type has none.
     */
    public static int toIntType(String javaType) {
        if (javaType == null)
            return -1;
        // Strips the 10-character "java.lang." prefix, so "java.lang.Integer" and "Integer" give
        // the same code.
        String t = javaType.startsWith("java.lang.") ? javaType.substring(10) : javaType;
        if (t.equals("boolean") || t.equals("Boolean")) return BOOLEAN;
        if (t.equals("int") || t.equals("Integer")) return INTEGER;
        if (t.equals("short") || t.equals("Short")) return SHORT;
        if (t.equals("long") || t.equals("Long")) return LONG;
        if (t.equals("byte") || t.equals("Byte")) return BYTE;
        if (t.equals("float") || t.equals("Float")) return FLOAT;
        if (t.equals("double") || t.equals("Double")) return DOUBLE;
        if (t.equals("char") || t.equals("Character")) return CHARACTER;
        if (t.equals("String")) return STRING;
        if (t.equals("java.math.BigDecimal")) return DECIMAL;
        if (t.equals("byte[]") || t.equals("[B")) return BINARY;
        if (t.equals("java.sql.Date") || t.equals("java.util.Date")) return DATE;
        if (t.equals("java.sql.Time")) return TIME;
        if (t.equals("java.sql.Timestamp")) return TIMESTAMP;
        if (t.equals(Oid.class.getName())) return OID;
        if (t.equals(Id.class.getName())) return ID;
        if (t.equals(SList.class.getName())) return LIST;
        if (t.equals("java.util.List") || t.equals("java.util.Map") || t.equals("java.util.Collection"))
            return COLLECTION;
        return -1;
    }

    /**
     * The call text of the stored procedure of a class query, e.g. "{ call Pkg.Cls_Q(?,?) }".
     */
    public static String makeQueryStatement(String proc, int nParams) {
        // nParams 0 gives "{ call P() }"; 2 gives "{ call P(?,?) }".
        StringBuffer sb = new StringBuffer("{ call ").append(proc).append('(');
        for (int i = 0; i < nParams; i++)
            sb.append(i == 0 ? "?" : ",?");
        return sb.append(") }").toString();
    }

    public int getType() {
        return mType;
    }

    /**
     * The value as a Java object; a raw item is read as an Integer, Long, BigDecimal, Double or
     * String.
     */
    public Object getObject() {
        if (mType != ITEM)
            return mValue;
        // A raw item is read through item(), which rewinds it; an undefined item or a read error
        // gives null.
        Object item = item();
        try {
            return item == null ? null : SysListProxy.getObject(item);
        } catch (SQLException e) {
            return null;
        }
    }

    /** The value converted to the Java type named (see toIntType); a StatusCode for a %Status. */
    public Object getObject(String javaType) throws CacheException {
        // Tested before toIntType, which has no code for StatusCode and would fall through to
        // getObject().
        if (StatusCode.class.getName().equals(javaType))
            return getStatusCode();
        return getObject(toIntType(javaType));
    }

    /** The value converted to the type code; an unknown code gives getObject(). */
    public Object getObject(int type) throws CacheException {
        switch (type) {
        case BOOLEAN:
            // Needs the null test because getBooleanValue reads null as false.
            return isNull() ? null : Boolean.valueOf(getBooleanValue());
        case INTEGER:
            return getInteger();
        case SHORT:
            // Narrowing goes through intValue, dropping the fraction and keeping the low bits:
            // 70000 gives short 4464, 300 gives byte 44.
            return number() == null ? null : Short.valueOf(number().shortValue());
        case LONG:
            return number() == null ? null : Long.valueOf(number().longValue());
        case BYTE:
            return number() == null ? null : Byte.valueOf(number().byteValue());
        case FLOAT:
            return number() == null ? null : Float.valueOf(number().floatValue());
        case DOUBLE:
            return number() == null ? null : Double.valueOf(number().doubleValue());
        case DECIMAL:
            return number();
        case CHARACTER:
            Object v = getObject();
            if (v instanceof Character || v == null) return v;
            // A number is taken as a char code, e.g. 65 gives 'A'.
            if (v instanceof Number) return Character.valueOf((char) ((Number) v).intValue());
            // Text gives its first char; empty text gives null.
            return v.toString().length() == 0 ? null : Character.valueOf(v.toString().charAt(0));
        case STRING:
            return getString();
        case BINARY:
            return getBinary();
        case DATE:
            return getDate();
        case TIME:
            return getTime();
        case TIMESTAMP:
            return getTimestamp();
        case OID:
            // A held Oid is returned as is; anything else is rebuilt from its bytes.
            return (mValue instanceof Oid) ? mValue : isNull() ? null : new Oid(getBinary());
        case ID:
            return (mValue instanceof Id) ? mValue : isNull() ? null : new Id(getString());
        case LIST:
            // A held SList is returned as is and a null value gives null.
            if (mValue instanceof SList || isNull()) return mValue instanceof SList ? mValue : null;
            // Other values are parsed as list bytes, with no connection info.
            return new SList(SysListProxy.createSysList(getBinary(), null));
        // Only a held CacheObject is returned; a held int oref gives null.
        case OREF:
        case OBJECT:
            return getCacheObject();
        case COLLECTION:
            return getCollection();
        default:
            return getObject();
        }
    }

    public CacheObject getCacheObject() {
        return (mValue instanceof CacheObject) ? (CacheObject) mValue : null;
    }

    /**
     * The collection held; a held object gives its Java instance.
     */
    public Object getCollection() throws CacheException {
        if (mValue instanceof Collection || mValue instanceof Map)
            return mValue;
        // A held object is turned into a new Java instance on each call.
        if (mValue instanceof CacheObject)
            return ((CacheObject) mValue).newJavaInstance();
        return null;
    }

    /** A held object gives its "oref@Class" string. */
    public String getString() {
        // Checked first so a held object gives "oref@Class" rather than its toString().
        if (mValue instanceof CacheObject)
            return toOrefString();
        Object v = (mType == ITEM) ? itemString() : mValue;
        // Bytes decode as ISO-8859-1, one char per byte, the inverse of getBinary.
        if (v instanceof byte[])
            return bytesToString((byte[]) v);
        return (v == null) ? null : v.toString();
    }

    /**
     * The value as an int; a held object gives its oref.
     * @throws CacheNullValueException for a null value
     * @throws NumberFormatException for a value that is not a number
     */
    public int getIntValue() throws CacheException {
        // A held object gives its oref before the null test is reached.
        if (mValue instanceof CacheObject)
            return ((CacheObject) mValue).getOref();
        if (isNull())
            throw new CacheNullValueException("Value is null");
        Object v = getObject();
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? 1 : 0;
        if (v instanceof Number)
            return ((Number) v).intValue();
        // Text is parsed as a decimal and truncated: " 12.7 " gives 12, "1e3" gives 1000;
        // non-numeric text throws NumberFormatException.
        return new BigDecimal(v.toString().trim()).intValue();
    }

    /** Like getIntValue, but null for a null value. */
    public Integer getInteger() throws CacheException {
        return isNull() ? null : Integer.valueOf(getIntValue());
    }

    /** Non-zero numbers and "true" are true; null is false. */
    public boolean getBooleanValue() {
        Object v = getObject();
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        // Any non-zero number is true, including 0.5.
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true"))
            return true;
        try {
            // "2" is true, "0.00" false; text that is not a number, such as "yes", is false.
            return new BigDecimal(s).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public byte[] getBinary() {
        if (mType == ITEM) {
            Object item = item();
            try {
                return item == null ? null : SysListProxy.getByte(item);
            } catch (SQLException e) {
                return null;
            }
        }
        // A null or byte[] value is returned as the same reference.
        if (mValue == null || mValue instanceof byte[])
            return (byte[]) mValue;
        if (mValue instanceof Oid)
            return ((Oid) mValue).getData();
        if (mValue instanceof SList)
            return ((SList) mValue).getData();
        try {
            // ISO-8859-1 turns chars 0-255 into one byte each, matching bytesToString.
            return mValue.toString().getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return mValue.toString().getBytes();
        }
    }

    public java.sql.Date getDate() {
        Object v = getObject();
        if (v == null || v instanceof java.sql.Date)
            return (java.sql.Date) v;
        // Time and Timestamp values are also java.util.Date and are converted through their
        // milliseconds.
        if (v instanceof java.util.Date)
            return new java.sql.Date(((java.util.Date) v).getTime());
        if (v instanceof Number)
            return java.sql.Date.valueOf(java.time.LocalDate.ofEpochDay(HOROLOG_EPOCH_DAY + ((Number) v).longValue()));
        String s = v.toString().trim();
        if (s.length() == 0)
            return null;
        // All-digit text is read as the same day count, so "0" gives 1840-12-31.
        if (s.matches("\\d+"))
            return java.sql.Date.valueOf(java.time.LocalDate.ofEpochDay(HOROLOG_EPOCH_DAY + Long.parseLong(s)));
        // Longer text such as "yyyy-mm-dd hh:mm:ss" keeps only its first 10 characters.
        return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
    }

    public java.sql.Time getTime() {
        Object v = getObject();
        if (v == null || v instanceof java.sql.Time)
            return (java.sql.Time) v;
        if (v instanceof java.util.Date)
            return new java.sql.Time(((java.util.Date) v).getTime());
        String s = v.toString().trim();
        if (s.length() == 0)
            return null;
        // The text must be a whole count of seconds since midnight: 3661 gives 01:01:01, and 86400
        // or more throws.
        if (v instanceof Number || s.matches("\\d+"))
            return java.sql.Time.valueOf(java.time.LocalTime.ofSecondOfDay(Long.parseLong(s)));
        // For timestamp text the part after the first space is used, cut to "hh:mm:ss", so
        // fractions are dropped.
        String t = (s.indexOf(' ') >= 0) ? s.substring(s.indexOf(' ') + 1) : s;
        return java.sql.Time.valueOf(t.length() > 8 ? t.substring(0, 8) : t);
    }

    public java.sql.Timestamp getTimestamp() {
        Object v = getObject();
        if (v == null || v instanceof java.sql.Timestamp)
            return (java.sql.Timestamp) v;
        if (v instanceof java.util.Date)
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        String s = v.toString().trim();
        if (s.length() == 0)
            return null;
        // A bare 10-character date gets " 00:00:00" appended so Timestamp.valueOf accepts it.
        return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    /**
     * The value as a status: an error status is the bytes the server sent for it, any other
     * value an OK status.
     */
    public StatusCode getStatusCode() {
        return new StatusCode(getBinary());
    }

    /** "oref@Class" of a held object, the oref of a 512 value, else the string. */
    public String toOrefString() {
        if (mValue instanceof CacheObject) {
            CacheObject co = (CacheObject) mValue;
            try {
                // A closed object gives null rather than throwing.
                return String.valueOf(co.getOref()) + '@' + co.getTypeName();
            } catch (ObjectClosedException e) {
                return null;
            }
        }
        return (mType == OREF && mValue != null) ? mValue.toString() : getString();
    }

    /**
     * Writes the value into a request list (see the class comment).
     */
    public void stuff(Object sysList) throws SQLException, CacheException {
        // A raw item is handled before the null test: its bytes are appended unchanged, and only a
        // null value becomes undefined.
        if (mType == ITEM) {
            if (mValue == null)
                SysListProxy.setUndefined(sysList);
            else
                SysListProxy.concatenate(sysList, SysListProxy.getBinaryData(mValue));
            return;
        }
        if (mValue == null) {
            SysListProxy.setUndefined(sysList);
            return;
        }
        switch (mType) {
        case BOOLEAN:
            SysListProxy.setBoolean(sysList, getBooleanValue());
            break;
        case INTEGER:
        case SHORT:
        case LONG:
        case BYTE:
        case OREF:
        case OBJECT:
            // A held object is written as its int oref; any other value as a long, with any
            // fraction dropped.
            if (mValue instanceof CacheObject)
                SysListProxy.setInteger(sysList, ((CacheObject) mValue).getOref());
            else
                SysListProxy.setLong(sysList, number().longValue());
            break;
        case FLOAT:
        case DOUBLE:
            SysListProxy.setDouble(sysList, number().doubleValue());
            break;
        case DECIMAL:
            // BigDecimal is written as a decimal, without going through double.
            SysListProxy.setObject(sysList, number());
            break;
        case BINARY:
        case OID:
        case LIST:
            // Oid and SList are written as the bytes of their data.
            SysListProxy.setByte(sysList, getBinary());
            break;
        case DATE:
            SysListProxy.setString(sysList, getDate().toString());
            break;
        case TIME:
            SysListProxy.setString(sysList, getTime().toString());
            break;
        case TIMESTAMP:
            SysListProxy.setString(sysList, getTimestamp().toString());
            break;
        case COLLECTION:
            // The nested list uses the outer list's connection info and is added as a single item.
            Object nested = SysListProxy.createSysList(SysListProxy.getConnectionInfo(sysList));
            if (mValue instanceof Map) {
                for (Iterator it = ((Map) mValue).entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    // Entries are written key then value; each goes through create, so nested
                    // collections recurse and null elements become undefined items.
                    create(e.getKey()).stuff(nested);
                    create(e.getValue()).stuff(nested);
                }
            } else {
                for (Iterator it = ((Collection) mValue).iterator(); it.hasNext();)
                    create(it.next()).stuff(nested);
            }
            SysListProxy.setSysList(sysList, nested);
            break;
        default:
            // CHARACTER, STRING, ID and any other code are written as the getString() text.
            SysListProxy.setString(sysList, getString());
        }
    }

    public String toString() {
        // A raw item is shown by its read value, not the list object.
        return "Dataholder[" + mType + "," + (mType == ITEM ? getObject() : mValue) + "]";
    }

    /* ---------------------------------------------------------------------------------------- */

    private boolean isNull() {
        // A raw item counts as null when it is undefined, not only when no item is held.
        return (mType == ITEM) ? item() == null : mValue == null;
    }

    /** The raw item rewound to its start, or null when it is undefined. */
    private Object item() {
        if (mValue == null)
            return null;
        try {
            // Every accessor reads through here, so each read starts at the item's start.
            SysListProxy.rewind(mValue);
        } catch (SQLException e) {
            return null;
        }
        return SysListProxy.isUndefined(mValue) ? null : mValue;
    }

    private String itemString() {
        Object item = item();
        try {
            return item == null ? null : SysListProxy.getString(item);
        } catch (SQLException e) {
            return null;
        }
    }

    /** The value as a number, null when it is null; text is parsed, booleans are 1 or 0. */
    private BigDecimal number() {
        // A held object gives its oref as a number; a closed object gives null.
        Object v = (mValue instanceof CacheObject) ? null : getObject();
        if (mValue instanceof CacheObject) {
            try {
                return BigDecimal.valueOf(((CacheObject) mValue).getOref());
            } catch (ObjectClosedException e) {
                return null;
            }
        }
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        // A char gives its code, e.g. 'A' gives 65.
        if (v instanceof Character)
            return BigDecimal.valueOf(((Character) v).charValue());
        // BigDecimal.valueOf(double) uses the double's shortest text, so 0.1f gives
        // 0.10000000149011612.
        if (v instanceof Double || v instanceof Float)
            return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number)
            return BigDecimal.valueOf(((Number) v).longValue());
        String s = v.toString().trim();
        if (s.length() == 0)
            return null;
        if (s.equalsIgnoreCase("true"))
            return BigDecimal.ONE;
        if (s.equalsIgnoreCase("false"))
            return BigDecimal.ZERO;
        // Text that is not a number throws NumberFormatException.
        return new BigDecimal(s);
    }

    private static String bytesToString(byte[] b) {
        try {
            return new String(b, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(b);
        }
    }
}
