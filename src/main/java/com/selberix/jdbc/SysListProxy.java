/*
 * Static bridge that lets code holding lists as plain Object create, write, read and move through
 * SysList instances. Most methods cast their argument with asSysList and forward to a single
 * SysList call. Reads and writes act at the list's current position, so rewind, skip, skipAll and
 * the positioned getSubList decide where the next set or get applies. The boxed getters read the
 * primitive first and then consult the list's isNull field. The collection wrappers build a new
 * list carrying the connection info and add the elements through setParameter.
 */
package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static access to SysList for the other packages, which hold lists as Object.
 */
public final class SysListProxy {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private SysListProxy() {
    }

    /**
     * The single cast point: an argument that is not a SysList throws ClassCastException here,
     * while null passes the cast and fails on the call that follows it.
     */
    private static SysList asSysList(Object list) {
        return (SysList) list;
    }

    /*  ---------------------------------  creating  ------------------------------------  */

    public static Object createSysList() {
        return new SysList();
    }

    /**
     * The connection info is attached before any item is written; wrapListOfDatatypes and
     * wrapMapOfDatatypes build their lists this way.
     */
    public static Object createSysList(ConnectionInfo info) {
        SysList list = new SysList();
        list.setConnectionInfo(info);
        return list;
    }

    public static Object createSysList(byte[] data, ConnectionInfo info) {
        return new SysList(data, info);
    }

    /**
     * A list over the given bytes, read from their start; the bytes are copied either way.
     */
    public static Object createSysList(byte[] data, boolean copy, ConnectionInfo info) {
        return new SysList(data, info);
    }

    public static byte[] getBinaryData(Object list) {
        return asSysList(list).getBinaryData();
    }

    public static ConnectionInfo getConnectionInfo(Object list) {
        return asSysList(list).getConnectionInfo();
    }

    public static void setConnectionInfo(Object list, ConnectionInfo info) {
        asSysList(list).setConnectionInfo(info);
    }

    public static void setMaxItemSize(Object list, int size) {
        asSysList(list).setMaxItemSize(size);
    }

    public static void writeHeader(Object list, byte[] type) {
        asSysList(list).writeHeader(type);
    }

    /*  ---------------------------------  writing  ------------------------------------  */

    public static void setInteger(Object list, int value) throws SQLException {
        asSysList(list).set(value);
    }

    public static void setString(Object list, String value) throws SQLException {
        asSysList(list).set(value);
    }

    public static void setBoolean(Object list, boolean value) throws SQLException {
        // The boolean is stored as an integer item, 1 for true and 0 for false.
        asSysList(list).set(value ? 1 : 0);
    }

    public static void setDouble(Object list, double value) throws SQLException {
        asSysList(list).set(value);
    }

    public static void setFloat(Object list, float value) throws SQLException {
        // The float is widened to double and written through the same path as setDouble, so 0.1f
        // is stored as 0.10000000149011612.
        asSysList(list).set((double) value);
    }

    public static void setLong(Object list, long value) throws SQLException {
        asSysList(list).setLong(value);
    }

    public static void setShort(Object list, short value) throws SQLException {
        asSysList(list).set(value);
    }

    public static void setIntegerWrapper(Object list, Integer value) throws SQLException {
        // Boxed values go through setParameter, which chooses the item type from the runtime
        // class, rather than through the primitive set overloads; a null reference is passed on as
        // it is.
        asSysList(list).setParameter(value);
    }

    public static void setDoubleWrapper(Object list, Double value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setFloatWrapper(Object list, Float value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setBooleanWrapper(Object list, Boolean value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setLongWrapper(Object list, Long value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setShortWrapper(Object list, Short value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setSQLDate(Object list, java.sql.Date value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setSQLTime(Object list, java.sql.Time value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setSQLTimestamp(Object list, java.sql.Timestamp value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setByte(Object list, byte[] value) throws SQLException {
        asSysList(list).set(value);
    }

    public static void setUndefined(Object list) throws SQLException {
        asSysList(list).setUndefined();
    }

    /** a value typed by its Java class; a list goes in as one item */
    public static void setObject(Object list, Object value) throws SQLException {
        asSysList(list).setParameter(value);
    }

    public static void setSysList(Object list, Object value) throws SQLException {
        // The value must itself be a SysList, otherwise the cast throws ClassCastException; it is
        // written as one nested item, whereas concatenate(Object, Object) appends its items one by
        // one.
        asSysList(list).set((SysList) value);
    }

    /** appends the bytes as they are */
    public static void concatenate(Object list, byte[] data) throws SQLException {
        // The bytes are appended unchanged, with no item encoding, so they must already be in the
        // list's binary format.
        asSysList(list).setRawBytes(data);
    }

    /** appends the items of the other list */
    public static void concatenate(Object list, Object other) throws SQLException {
        asSysList(list).append((SysList) other);
    }

    /*  ---------------------------------  reading  ------------------------------------  */

    public static int getInteger(Object list) throws SQLException {
        return asSysList(list).getInt();
    }

    public static String getString(Object list) throws SQLException {
        return asSysList(list).getString();
    }

    /** the item at a position, 0 being the first; null for a negative position (no such column) */
    public static String getString(Object list, int position) throws SQLException {
        // A negative position returns null without touching the list; otherwise the lookup passes
        // null as the first argument along with the position.
        return position < 0 ? null : asSysList(list).getString(null, position);
    }

    public static boolean getBoolean(Object list) throws SQLException {
        return asSysList(list).getBoolean();
    }

    public static double getDouble(Object list) throws SQLException {
        return asSysList(list).getDouble();
    }

    public static float getFloat(Object list) throws SQLException {
        return asSysList(list).getFloat();
    }

    public static long getLong(Object list) throws SQLException {
        return asSysList(list).getLong();
    }

    public static short getShort(Object list) throws SQLException {
        return asSysList(list).getShort();
    }

    public static Integer getIntegerWrapper(Object list) throws SQLException {
        // The value is read first, and only afterwards is isNull tested; if it is set, null is
        // returned in place of the value just read. The other boxed getters below follow the same
        // order.
        int v = asSysList(list).getInt();
        return asSysList(list).isNull ? null : Integer.valueOf(v);
    }

    public static Integer getIntegerWrapper(Object list, int position) throws SQLException {
        // Reading by position is left entirely to SysList, unlike the getter above, which combines
        // a read with the isNull check.
        return asSysList(list).getIntegerWrapper(position);
    }

    public static Double getDoubleWrapper(Object list) throws SQLException {
        double v = asSysList(list).getDouble();
        return asSysList(list).isNull ? null : Double.valueOf(v);
    }

    public static Float getFloatWrapper(Object list) throws SQLException {
        float v = asSysList(list).getFloat();
        return asSysList(list).isNull ? null : Float.valueOf(v);
    }

    public static Boolean getBooleanWrapper(Object list) throws SQLException {
        boolean v = asSysList(list).getBoolean();
        return asSysList(list).isNull ? null : Boolean.valueOf(v);
    }

    public static Long getLongWrapper(Object list) throws SQLException {
        long v = asSysList(list).getLong();
        return asSysList(list).isNull ? null : Long.valueOf(v);
    }

    public static Short getShortWrapper(Object list) throws SQLException {
        short v = asSysList(list).getShort();
        return asSysList(list).isNull ? null : Short.valueOf(v);
    }

    public static java.sql.Date getSQLDate(Object list) throws SQLException {
        return asSysList(list).getDate();
    }

    public static java.sql.Time getSQLTime(Object list) throws SQLException {
        return asSysList(list).getTime();
    }

    public static java.sql.Timestamp getSQLTimestamp(Object list) throws SQLException {
        return asSysList(list).getTimestamp();
    }

    public static byte[] getByte(Object list) throws SQLException {
        return asSysList(list).getByte();
    }

    /** the next len bytes as they are */
    public static byte[] getByteArray(Object list, int len) throws SQLException {
        return asSysList(list).getByteArray(len);
    }

    /** the next item as a Java value: Integer or Long, BigDecimal, Double, String, null */
    public static Object getObject(Object list) throws SQLException {
        return asSysList(list).getObject();
    }

    /** the next item as a list */
    public static Object getSysList(Object list) throws SQLException {
        return asSysList(list).getSysList();
    }

    /** the next item, as it is, in a list of its own */
    public static Object getWrappedItem(Object list) throws SQLException {
        return asSysList(list).getWrappedItem();
    }

    /** the next count items as a list */
    public static Object getSubList(Object list, int count) throws SQLException {
        return asSysList(list).getSubList(count);
    }

    /** count items from the item at firstItem (0 being the first) as a list */
    public static Object getSubList(Object list, int count, int firstItem) throws SQLException {
        SysList s = asSysList(list);
        // seek moves the list's own read position, so afterwards the list stands wherever
        // getSubList leaves it, not where it was before the call; firstItem 2 with count 3 takes
        // the items at positions 2, 3 and 4.
        s.seek(firstItem);
        return s.getSubList(count);
    }

    public static String getDisplayString(Object list) throws SQLException {
        return asSysList(list).getDisplayString();
    }

    public static String readServerEncoding(Object list) throws SQLException {
        return asSysList(list).readServerEncoding();
    }

    /*  ---------------------------------  position  ------------------------------------  */

    public static boolean atEnd(Object list) {
        return asSysList(list).atEnd();
    }

    /** the next item is undefined, or there is none */
    public static boolean isUndefined(Object list) {
        return asSysList(list).isUndefined();
    }

    public static void rewind(Object list) throws SQLException {
        asSysList(list).rewind();
    }

    public static void skip(Object list, int n) throws SQLException {
        asSysList(list).skip(n);
    }

    /** moves to the end, so that what is set next is appended */
    public static void skipAll(Object list) {
        asSysList(list).skipAll();
    }

    public static void clearList(Object list) {
        asSysList(list).clearList();
    }

    public static int countItems(Object list) throws SQLException {
        return asSysList(list).countItems();
    }

    /*  ---------------------------------  collections  ------------------------------------  */

    /** the ids of a list of objects, one item each */
    public static Object wrapListOfReferences(List ids, ConnectionInfo info) throws SQLException {
        // References are written exactly like any other values: each id is typed by its Java class
        // through setParameter.
        return wrapListOfDatatypes(ids, info);
    }

    /** the values of a list, one item each, typed by their Java class */
    public static Object wrapListOfDatatypes(List values, ConnectionInfo info) throws SQLException {
        // Elements are added in the iterator's order, one setParameter each; an empty list yields
        // a list with no items but with the connection info set.
        SysList list = (SysList) createSysList(info);
        for (Iterator i = values.iterator(); i.hasNext(); )
            list.setParameter(i.next());
        return list;
    }

    /** the keys and ids of an array of objects, a key and an id each */
    public static Object wrapMapOfReferences(Map ids, ConnectionInfo info) throws SQLException {
        return wrapMapOfDatatypes(ids, info);
    }

    /** the keys and values of an array, a key and a value each */
    public static Object wrapMapOfDatatypes(Map values, ConnectionInfo info) throws SQLException {
        // Keys and values alternate, so n entries produce 2n items in the map's iteration order; a
        // map holding a=1 gives the items "a" and 1.
        SysList list = (SysList) createSysList(info);
        for (Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            list.setParameter(e.getKey());
            list.setParameter(e.getValue());
        }
        return list;
    }
}
