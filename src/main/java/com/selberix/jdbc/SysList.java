package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A message buffer in the server's list format: a run of items, each [length][type][payload].
 * The length byte counts itself, the type byte and the payload; a longer item starts with 0,
 * then a 2-byte length of type and payload, or 0, 0, 0 and a 4-byte length. An item of length 1
 * has no type and is undefined (null). Types: 1 8-bit string, 2 UTF-16LE string, 4 positive and
 * 5 negative integer in the fewest little-endian bytes, 6 and 7 decimal (exponent byte, then the
 * integer), 8 IEEE double. Numbers are little-endian.
 * <p>
 * The same list is written (request) and read (reply). One position serves both: items are read
 * from it, and an item written there replaces everything after it. A message header is kept
 * apart from the items and written out by dumpData.
 */
public class SysList {

    /**
     * Thrown by next() and nextUnlessUndefined() when the list holds no more items.
     */
    public static class NoMoreDataException extends SQLException {
        public NoMoreDataException() {
            super("No more data in list", "S1000");
        }
    }

    /**
     * The header is 4 bytes of body length, 4 of message count, 4 of statement id and 2 of type,
     * which makes 14.
     */
    static final int HEADER_SIZE = 14;

    static final int UNDEFINED = 0;
    static final int STRING = 1;
    static final int UNICODE_STRING = 2;
    static final int POSITIVE_INTEGER = 4;
    static final int NEGATIVE_INTEGER = 5;
    static final int POSITIVE_DECIMAL = 6;
    static final int NEGATIVE_DECIMAL = 7;
    static final int DOUBLE = 8;

    /** true when the last value read was undefined (SQL NULL) */
    public boolean isNull = false;

    private byte[] buffer;
    private int length = 0;         /* end of the items */
    private int offset = 0;         /* read and write position */
    private int rowOffset = 0;      /* start of the current row, see saveCurrentRowPosition */
    private byte[] header = null;   /* header of the message being written */
    private int batchCountOffset = -1;
    private int maxItemSize = 0;
    private int maxFieldSize = 0;
    private ConnectionInfo info = new ConnectionInfo();

    /* type and payload of the last item read */
    private int itemType;
    private int itemStart;
    private int itemLength;

    public SysList() {
        buffer = new byte[256];
    }

    /**
     * A list over a copy of another list's items, read from the start.
     * @param keepPosition - when true the position of the other list is kept
     * @param other - the list to copy, null for an empty list
     */
    public SysList(boolean keepPosition, SysList other) {
        if (other == null) {
            buffer = new byte[16];
            return;
        }
        // The new buffer holds at least 16 bytes even when the other list is shorter.
        buffer = new byte[Math.max(other.length, 16)];
        System.arraycopy(other.buffer, 0, buffer, 0, other.length);
        length = other.length;
        // The connection info is shared with the other list, not copied.
        info = other.info;
        if (keepPosition)
            offset = other.offset;
    }

    /**
     * A list over the given bytes, positioned at their start.
     */
    public SysList(byte[] data, ConnectionInfo info) {
        this(data, data == null ? 0 : data.length, info);
    }

    SysList(byte[] data, int len, ConnectionInfo info) {
        buffer = new byte[Math.max(len, 16)];
        if (data != null)
            System.arraycopy(data, 0, buffer, 0, len);
        length = len;
        if (info != null)
            this.info = info;
    }

    /** takes a received message body as the list's items */
    void load(byte[] data, int len) {
        // The array is used as it is, not copied, so later changes to it show in this list.
        buffer = data;
        length = len;
        offset = 0;
        rowOffset = 0;
        batchCountOffset = -1;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        if (info != null)
            this.info = info;
    }

    public ConnectionInfo getConnectionInfo() {
        return info;
    }

    public void setMaxItemSize(int size) {
        maxItemSize = size;
    }

    public void setMaxFieldSize(int size) {
        maxFieldSize = size;
    }

    public int getMaxFieldSize() {
        return maxFieldSize;
    }

    /*  ---------------------------------  message header  ------------------------------------  */

    public void writeHeader(byte[] type) {
        writeHeader(0, type);
    }

    /**
     * Starts a new message: 4 bytes body length, 4 bytes message count (both filled in by
     * dumpData), 4 bytes statement id, 2 bytes message type (or reply status).
     */
    public void writeHeader(int statementId, byte[] type) {
        header = new byte[HEADER_SIZE];
        putInt(header, 8, statementId);
        header[12] = type[0];
        header[13] = type[1];
        // Starting a message drops every item written before it.
        clearList();
    }

    /**
     * Writes the header, with the body length and the message count filled in, and the items.
     */
    public void dumpData(OutputStream out, int messageCount, LogFileStream log) throws IOException {
        // When no header was started, a header of zeros is sent, with only the length and count
        // filled in.
        if (header == null)
            header = new byte[HEADER_SIZE];
        putInt(header, 0, length);
        putInt(header, 4, messageCount);
        if (log != null)
            log.dumpPacket(">>", header, buffer, length);
        out.write(header);
        out.write(buffer, 0, length);
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    static int readInt(byte[] b, int at) {
        // The fourth byte supplies the sign, so lengths of 2^31 bytes or more read as negative.
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24);
    }

    /*  ---------------------------------  position  ------------------------------------  */

    public void clearList() {
        length = 0;
        offset = 0;
        rowOffset = 0;
        batchCountOffset = -1;
    }

    public void reset() {
        offset = 0;
    }

    public void rewind() {
        offset = 0;
    }

    public void skipAll() {
        offset = length;
    }

    public void moveToEnd() {
        offset = length;
    }

    public boolean isEnd() {
        return offset >= length;
    }

    public boolean atEnd() {
        return offset >= length;
    }

    public int getCurrentOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /** the items as bytes */
    public byte[] getBinaryData() {
        byte[] b = new byte[length];
        System.arraycopy(buffer, 0, b, 0, length);
        return b;
    }

    public void saveCurrentRowPosition() {
        rowOffset = offset;
    }

    /**
     * Goes back to the start of the row saved by saveCurrentRowPosition.
     */
    public void restoreRowPosition() {
        offset = rowOffset;
    }

    public void next() throws SQLException {
        if (offset >= length)
            throw new NoMoreDataException();
        readItem();
    }

    public void nextUnlessUndefined() throws SQLException {
        next();
    }

    public void skip(int n) throws SQLException {
        for (int i = 0; i < n; i++)
            next();
    }

    /**
     * Skips items from column currentColumn on until column target is reached or the items run
     * out; returns the column reached.
     */
    public int advance(int currentColumn, int target) throws SQLException {
        // Unlike skip(), running out of items is not an error here; the returned column simply
        // falls short of target.
        while (currentColumn < target && offset < length) {
            readItem();
            currentColumn++;
        }
        return currentColumn;
    }

    /** goes to the item at the given position, 0 being the first */
    void seek(int position) throws SQLException {
        // Every seek scans from the first item, so the cost grows with the position.
        offset = 0;
        skip(position);
    }

    public int countItems() throws SQLException {
        // The read position is put back after counting.
        int saved = offset;
        offset = 0;
        int n = 0;
        while (offset < length) {
            readItem();
            n++;
        }
        offset = saved;
        return n;
    }

    /**
     * The items from startOffset to the current position, as a list read by position.
     */
    public SysList getOutputParameterList(int startOffset, int mode) {
        // Only the bytes between startOffset and the position are copied; mode plays no part.
        byte[] b = new byte[offset - startOffset];
        System.arraycopy(buffer, startOffset, b, 0, b.length);
        return new SysList(b, info);
    }

    /*  ---------------------------------  writing  ------------------------------------  */

    private void ensure(int n) {
        // Growing copies only the bytes before the position. Anything past it is dropped, which
        // matches the rule that a write replaces everything after it.
        if (offset + n > buffer.length) {
            // The buffer doubles in size, or grows to fit n plus 64 bytes when doubling is not
            // enough.
            byte[] b = new byte[Math.max(buffer.length * 2, offset + n + 64)];
            System.arraycopy(buffer, 0, b, 0, offset);
            buffer = b;
        }
    }

    private void writeItem(int type, byte[] payload, int off, int len) {
        int n = len + 1;    /* type and payload */
        // The 7 extra bytes cover the longest length prefix: three zeros plus a 4-byte length.
        ensure(n + 7);
        // The short form's length byte counts itself. A payload of 253 bytes gives n = 254 and a
        // length byte of 255. A payload of 254 bytes needs the 3-byte form: 0, 0xff, 0.
        if (n + 1 <= 255) {
            buffer[offset++] = (byte) (n + 1);
        } else if (n <= 0xffff) {
            buffer[offset++] = 0;
            buffer[offset++] = (byte) n;
            buffer[offset++] = (byte) (n >> 8);
        } else {
            buffer[offset++] = 0;
            buffer[offset++] = 0;
            buffer[offset++] = 0;
            putInt(buffer, offset, n);
            offset += 4;
        }
        buffer[offset++] = (byte) type;
        if (len > 0)
            System.arraycopy(payload, off, buffer, offset, len);
        offset += len;
        // Setting length to the position drops any items that followed the place just written.
        length = offset;
    }

    /** an item of an undefined value: SQL NULL */
    public void setUndefined() {
        ensure(1);
        // A length byte of 1 counts only itself, so the item has no type or payload.
        buffer[offset++] = 1;
        length = offset;
    }

    public void setNull() {
        setUndefined();
    }

    public void set(int value) {
        setLong(value);
    }

    public void setLong(long value) {
        byte[] b = new byte[8];
        int n = 0;
        if (value >= 0) {
            // Zero has no payload bytes, so it is written as [2][4]. 300 is written as
            // [4][4][0x2C][0x01].
            for (long v = value; v != 0; v >>>= 8)
                b[n++] = (byte) v;
            writeItem(POSITIVE_INTEGER, b, 0, n);
        } else {
            // -1 takes one byte, 0xFF. -256 takes two bytes: 0x00 then 0xFF.
            writeItem(NEGATIVE_INTEGER, b, 0, negativeBytes(BigInteger.valueOf(value), b));
        }
    }

    /* the fewest little-endian two's complement bytes of a negative number */
    private static int negativeBytes(BigInteger value, byte[] out) {
        // Even Long.MIN_VALUE needs only 8 bytes, which fits the caller's 8-byte array.
        byte[] big = value.toByteArray();    /* big-endian, shortest form */
        for (int i = 0; i < big.length; i++)
            out[i] = big[big.length - 1 - i];
        return big.length;
    }

    public void set(double value) {
        // Without IEEE doubles the value goes as a decimal made from Double.toString, so 0.1 goes
        // as mantissa 1, exponent -1.
        if (!info.useIEEEDouble) {
            set(BigDecimal.valueOf(value));
            return;
        }
        byte[] b = new byte[8];
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (bits >>> (8 * i));
        writeItem(DOUBLE, b, 0, 8);
    }

    public void set(BigDecimal value) {
        if (value == null) {
            setUndefined();
            return;
        }
        BigInteger mantissa = value.unscaledValue();
        // 12.34 has unscaled value 1234 and scale 2, so it is written with exponent -2.
        int exponent = -value.scale();
        // A mantissa longer than 63 bits, or an exponent that does not fit a signed byte, is sent
        // as its plain text instead.
        if (mantissa.bitLength() > 63 || exponent < -128 || exponent > 127) {
            set(value.toPlainString());
            return;
        }
        byte[] b = new byte[9];
        // The payload is the exponent byte followed by the mantissa in the fewest little-endian
        // bytes. A zero mantissa leaves just the exponent byte.
        b[0] = (byte) exponent;
        int n;
        if (mantissa.signum() >= 0) {
            n = 0;
            for (long v = mantissa.longValue(); v != 0; v >>>= 8)
                b[1 + n++] = (byte) v;
        } else {
            byte[] m = new byte[8];
            n = negativeBytes(mantissa, m);
            System.arraycopy(m, 0, b, 1, n);
        }
        writeItem(mantissa.signum() >= 0 ? POSITIVE_DECIMAL : NEGATIVE_DECIMAL, b, 0, n + 1);
    }

    public void set(String value) {
        if (value == null) {
            setUndefined();
            return;
        }
        boolean wide = false;
        // UTF-16LE is used only on a Unicode server, and only when some character is above 0xFF.
        // Every other string goes in the server's locale.
        if (info.isUnicodeServer) {
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) > 0xff) {
                    wide = true;
                    break;
                }
            }
        }
        try {
            byte[] b = value.getBytes(wide ? "UTF-16LE" : info.serverLocale);
            writeItem(wide ? UNICODE_STRING : STRING, b, 0, b.length);
        } catch (UnsupportedEncodingException e) {
            byte[] b = value.getBytes();
            writeItem(STRING, b, 0, b.length);
        }
    }

    public void set(byte[] value) {
        if (value == null)
            setUndefined();
        else
            writeItem(STRING, value, 0, value.length);
    }

    public void setByte(byte[] value) {
        set(value);
    }

    /** a list as one item */
    public void set(SysList list) {
        if (list == null)
            setUndefined();
        else
            writeItem(STRING, list.buffer, 0, list.length);
    }

    public void setSysList(SysList list) {
        set(list);
    }

    /**
     * Appends the items of another list.
     */
    public void append(SysList list) {
        if (list != null)
            setRawBytes(list.buffer, list.length);
    }

    public void setRawBytes(byte[] data) {
        if (data != null)
            setRawBytes(data, data.length);
    }

    private void setRawBytes(byte[] data, int len) {
        ensure(len);
        System.arraycopy(data, 0, buffer, offset, len);
        offset += len;
        length = offset;
    }

    /** raw 2-byte little-endian number, as in the handshake */
    public void set2ByteInt(int value) {
        // These are raw bytes, not an item: they have no length or type.
        ensure(2);
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >> 8);
        length = offset;
    }

    /**
     * SQL text, cut into pieces of at most the maximum item size: the number of pieces, then
     * the pieces.
     */
    public void setSQLText(String sql) {
        // A maximum item size of 0 means the text goes in one piece. Empty text is written as the
        // count 0 and no pieces.
        int piece = (maxItemSize > 0) ? maxItemSize : Math.max(sql.length(), 1);
        // 2500 characters with a maximum of 1000 make 3 pieces, of 1000, 1000 and 500.
        int pieces = (sql.length() + piece - 1) / piece;
        set(pieces);
        for (int i = 0; i < pieces; i++)
            set(sql.substring(i * piece, Math.min(sql.length(), (i + 1) * piece)));
    }

    /**
     * The number of statements of a batch: the first call leaves a place for it, the next one
     * fills it in.
     */
    public void writeBatchCount(int count) {
        // The count always takes 4 payload bytes, so it can be overwritten later without moving
        // the items after it.
        byte[] b = new byte[4];
        putInt(b, 0, count);
        if (batchCountOffset < 0) {
            batchCountOffset = offset;
            writeItem(count >= 0 ? POSITIVE_INTEGER : NEGATIVE_INTEGER, b, 0, 4);
        } else {
            // The type sits one byte after the length byte, and the payload two bytes after it.
            // clearList starts a new reservation.
            buffer[batchCountOffset + 1] = (byte) (count >= 0 ? POSITIVE_INTEGER : NEGATIVE_INTEGER);
            System.arraycopy(b, 0, buffer, batchCountOffset + 2, 4);
        }
    }

    /**
     * A value typed by its Java class.
     */
    public void setParameter(Object value) {
        if (value == null)
            setUndefined();
        else if (value instanceof Boolean)
            set(((Boolean) value).booleanValue() ? 1 : 0);
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Long)
            setLong(((Number) value).longValue());
        else if (value instanceof Float || value instanceof Double)
            set(((Number) value).doubleValue());
        else if (value instanceof BigDecimal)
            set((BigDecimal) value);
        else if (value instanceof String)
            set((String) value);
        else if (value instanceof byte[])
            set((byte[]) value);
        else if (value instanceof SysList)
            set((SysList) value);
        else if (value instanceof Character)
            set(value.toString());
        else
            set(value.toString());  /* java.sql.Date, Time and Timestamp print in the server's form */
    }

    /**
     * A value with extra information: an Integer scale for DECIMAL and NUMERIC, or the Calendar
     * of a date, time or timestamp.
     */
    public void setParameter(Object value, Object extra) {
        if (value == null) {
            setUndefined();
        } else if (extra instanceof Integer) {
            // A value that is not a BigDecimal is parsed from its text. With scale 2, 2.345 is
            // rounded HALF_UP to 2.35.
            BigDecimal d = (value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(value.toString());
            set(d.setScale(((Integer) extra).intValue(), java.math.RoundingMode.HALF_UP));
        } else if (extra instanceof Calendar) {
            set(inCalendar((java.util.Date) value, (Calendar) extra));
        } else {
            setParameter(value);
        }
    }

    /**
     * Writes a value; the value is never spilled into stream messages here, so the message count
     * given is returned unchanged.
     */
    public int setParameter(OutputStream out, CacheConnection connection, int messageCount, Object value) {
        setParameter(value);
        return messageCount;
    }

    /* the value as written in the calendar's time zone */
    private static String inCalendar(java.util.Date value, Calendar cal) {
        // The calendar is cloned, so the caller's calendar keeps its time and fields.
        Calendar c = (Calendar) cal.clone();
        c.setTimeInMillis(value.getTime());
        String date = pad(c.get(Calendar.YEAR), 4) + "-" + pad(c.get(Calendar.MONTH) + 1, 2) + "-" + pad(c.get(Calendar.DAY_OF_MONTH), 2);
        String time = pad(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + pad(c.get(Calendar.MINUTE), 2) + ":" + pad(c.get(Calendar.SECOND), 2);
        if (value instanceof Date)
            return date;
        if (value instanceof Time)
            return time;
        String s = date + " " + time;
        if (value instanceof Timestamp && ((Timestamp) value).getNanos() != 0)
            s = s + "." + pad(((Timestamp) value).getNanos(), 9);
        return s;
    }

    private static String pad(int v, int n) {
        String s = Integer.toString(v);
        while (s.length() < n)
            s = "0" + s;
        return s;
    }

    /* the value read back as it would be in the calendar's time zone */
    private static long fromCalendar(String s, Calendar cal, int kind) throws SQLException {
        Calendar c = (Calendar) cal.clone();
        c.clear();
        try {
            s = s.trim();
            // kind is 0 for a date, 1 for a time and 2 for a timestamp. Any kind but 1 expects
            // yyyy-mm-dd at the start of the text.
            if (kind != 1) {    /* date part */
                c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(5, 7)) - 1, Integer.parseInt(s.substring(8, 10)));
                s = (s.length() > 10) ? s.substring(11) : "";
            } else if (s.length() > 10 && s.charAt(4) == '-') {
                s = s.substring(11);
            }
            // A time part shorter than 8 characters is ignored and leaves midnight.
            if (kind != 0 && s.length() >= 8) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(s.substring(3, 5)));
                c.set(Calendar.SECOND, Integer.parseInt(s.substring(6, 8)));
            }
            return c.getTimeInMillis();
        } catch (RuntimeException e) {
            throw new SQLException("Invalid date/time value: " + s, "22008", 22008);
        }
    }

    /*  ---------------------------------  reading  ------------------------------------  */

    /* reads the item at the position: sets itemType, itemStart, itemLength */
    private void readItem() throws SQLException {
        if (offset >= length)
            throw new SQLException("No more data in list", "S1000");
        // A nonzero first byte is the short form, whose length counts itself. A zero first byte
        // starts a longer form.
        int n = buffer[offset] & 0xff;
        int start;
        if (n != 0) {
            start = offset + 1;
            n = n - 1;
        } else {
            n = (buffer[offset + 1] & 0xff) | ((buffer[offset + 2] & 0xff) << 8);
            start = offset + 3;
            // A 2-byte length of 0 means a 4-byte length follows.
            if (n == 0) {
                n = readInt(buffer, start);
                start += 4;
            }
        }
        // Nothing left after the length byte itself means an undefined item.
        if (n == 0) {
            itemType = UNDEFINED;
            itemStart = start;
            itemLength = 0;
        } else {
            itemType = buffer[start] & 0xff;
            itemStart = start + 1;
            itemLength = n - 1;
        }
        // An item running past the end fails here, before the position moves.
        if (itemStart + itemLength > length)
            throw new SQLException("Invalid list item at " + offset, "S1000");
        offset = itemStart + itemLength;
        isNull = (itemType == UNDEFINED);
    }

    private long integerValue() {
        long v = 0;
        for (int i = itemLength - 1; i >= 0; i--)
            v = (v << 8) | (buffer[itemStart + i] & 0xff);
        // Short negative values are sign-extended: a single byte 0xFF reads as -1. Eight bytes
        // already carry their sign.
        if (itemType == NEGATIVE_INTEGER && itemLength < 8 && itemLength > 0)
            v |= -1L << (8 * itemLength);
        return v;
    }

    private BigDecimal decimalValue() {
        long m = 0;
        for (int i = itemLength - 1; i >= 1; i--)
            m = (m << 8) | (buffer[itemStart + i] & 0xff);
        if (itemType == NEGATIVE_DECIMAL && itemLength < 9)
            m |= -1L << (8 * (itemLength - 1));
        // The scale is the negated exponent: exponent -2 with mantissa 1234 gives 12.34.
        return BigDecimal.valueOf(m, -buffer[itemStart]);
    }

    private double doubleValue() {
        long bits = 0;
        for (int i = 7; i >= 0; i--)
            bits = (bits << 8) | (buffer[itemStart + i] & 0xff);
        return Double.longBitsToDouble(bits);
    }

    private String stringValue() {
        switch (itemType) {
        case UNDEFINED:
            return null;
        case POSITIVE_INTEGER:
        case NEGATIVE_INTEGER:
            return Long.toString(integerValue());
        case POSITIVE_DECIMAL:
        case NEGATIVE_DECIMAL:
            return decimalValue().toPlainString();
        case DOUBLE:
            double d = doubleValue();
            // A whole double below 1e15 is shown without a fraction: 3.0 reads as "3".
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
            return Double.toString(d);
        case UNICODE_STRING:
            return decode("UTF-16LE");
        default:
            return decode(info.serverLocale);
        }
    }

    private String decode(String encoding) {
        try {
            return new String(buffer, itemStart, itemLength, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(buffer, itemStart, itemLength);
        }
    }

    private BigDecimal numberValue() throws SQLException {
        switch (itemType) {
        case UNDEFINED:
            return null;
        case POSITIVE_INTEGER:
        case NEGATIVE_INTEGER:
            return BigDecimal.valueOf(integerValue());
        case POSITIVE_DECIMAL:
        case NEGATIVE_DECIMAL:
            return decimalValue();
        case DOUBLE:
            double v = doubleValue();
            if (Double.isNaN(v) || Double.isInfinite(v))
                throw new SQLException("Invalid numeric value: " + v, "22005", 22005);
            return BigDecimal.valueOf(v);
        default:
            // Text is parsed as a number. Blank text reads as 0, and "true" or "false" read as 1
            // or 0.
            String s = stringValue().trim();
            if (s.length() == 0)
                return BigDecimal.ZERO;
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                if (s.equalsIgnoreCase("true"))
                    return BigDecimal.ONE;
                if (s.equalsIgnoreCase("false"))
                    return BigDecimal.ZERO;
                throw new SQLException("Invalid numeric value: " + s, "22005", 22005);
            }
        }
    }

    public int getInt() throws SQLException {
        // The long is cut to its low 32 bits.
        return (int) getLong();
    }

    public long getLong() throws SQLException {
        readItem();
        if (itemType == POSITIVE_INTEGER || itemType == NEGATIVE_INTEGER)
            return integerValue();
        if (itemType == DOUBLE)
            return (long) doubleValue();
        BigDecimal d = numberValue();
        // An undefined item reads as 0. isNull tells it apart from a real 0.
        return (d == null) ? 0 : d.longValue();
    }

    public short getShort() throws SQLException {
        return (short) getLong();
    }

    public byte getOneByte() throws SQLException {
        return (byte) getLong();
    }

    public boolean getBoolean() throws SQLException {
        return getLong() != 0;
    }

    public double getDouble() throws SQLException {
        readItem();
        if (itemType == DOUBLE)
            return doubleValue();
        BigDecimal d = numberValue();
        return (d == null) ? 0 : d.doubleValue();
    }

    public float getFloat() throws SQLException {
        return (float) getDouble();
    }

    public BigDecimal getBigDecimal() throws SQLException {
        readItem();
        return numberValue();
    }

    public String getString() throws SQLException {
        readItem();
        return stringValue();
    }

    /** the next item as a display string, undefined shown as an empty string */
    public String getDisplayString() throws SQLException {
        String s = getString();
        return (s == null) ? "" : s;
    }

    /** the reply's server encoding: an 8-bit string, read before the connection info is known */
    public String readServerEncoding() throws SQLException {
        readItem();
        if (itemType == UNDEFINED)
            return null;
        // ISO8859_1 turns each byte into one character.
        return decode("ISO8859_1");
    }

    public int get2ByteInt() throws SQLException {
        // These 2 bytes are read raw, not as an item.
        if (offset + 2 > length)
            throw new NoMoreDataException();
        int v = (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
        offset += 2;
        return v;
    }

    /** the next item's bytes: the payload of a string, the text of other values */
    public byte[] getByte() throws SQLException {
        readItem();
        if (itemType == UNDEFINED)
            return null;
        if (itemType == STRING || itemType == UNICODE_STRING) {
            byte[] b = new byte[itemLength];
            System.arraycopy(buffer, itemStart, b, 0, itemLength);
            return b;
        }
        // A number comes back as the bytes of its text in the default charset.
        return stringValue().getBytes();
    }

    /** the next len bytes of the list as they are */
    public byte[] getByteArray(int len) throws SQLException {
        if (offset + len > length)
            throw new NoMoreDataException();
        byte[] b = new byte[len];
        System.arraycopy(buffer, offset, b, 0, len);
        offset += len;
        return b;
    }

    /** the next item as a list */
    public SysList getSysList() throws SQLException {
        readItem();
        if (itemType == UNDEFINED)
            return null;
        byte[] b = new byte[itemLength];
        System.arraycopy(buffer, itemStart, b, 0, itemLength);
        return new SysList(b, info);
    }

    /** the next item, kept as it is, as a list of one item */
    public SysList getWrappedItem() throws SQLException {
        int start = offset;
        readItem();
        // The length prefix is kept, so the copy is a well-formed list of one item.
        byte[] b = new byte[offset - start];
        System.arraycopy(buffer, start, b, 0, b.length);
        return new SysList(b, info);
    }

    /** the next count items as a list */
    public SysList getSubList(int count) throws SQLException {
        int start = offset;
        skip(count);
        byte[] b = new byte[offset - start];
        System.arraycopy(buffer, start, b, 0, b.length);
        return new SysList(b, info);
    }

    public boolean isUndefined() {
        if (offset >= length)
            return true;
        // Only the one-byte undefined form is recognised here. A list with no more items also
        // counts as undefined.
        return (buffer[offset] & 0xff) == 1;
    }

    /**
     * The next item as a Java value: Integer or Long, BigDecimal, Double or String; null when
     * undefined.
     */
    public Object getObject() throws SQLException {
        readItem();
        switch (itemType) {
        case UNDEFINED:
            return null;
        case POSITIVE_INTEGER:
        case NEGATIVE_INTEGER:
            long v = integerValue();
            // A value that fits in an int comes back as an Integer.
            if (v == (int) v)
                return Integer.valueOf((int) v);
            return Long.valueOf(v);
        case POSITIVE_DECIMAL:
        case NEGATIVE_DECIMAL:
            return decimalValue();
        case DOUBLE:
            return Double.valueOf(doubleValue());
        default:
            return stringValue();
        }
    }

    public Date getDate() throws SQLException {
        String s = getString();
        if (s == null)
            return null;
        try {
            // A timestamp text is cut to its first 10 characters, the date.
            return Date.valueOf(s.trim().length() > 10 ? s.trim().substring(0, 10) : s.trim());
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid date value: " + s, "22008", 22008);
        }
    }

    public Time getTime() throws SQLException {
        String s = getString();
        if (s == null)
            return null;
        s = s.trim();
        // The date part of a timestamp text is dropped, and any fraction of a second is cut off.
        if (s.length() > 10 && s.charAt(4) == '-')
            s = s.substring(11);
        if (s.length() > 8)
            s = s.substring(0, 8);
        try {
            return Time.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid time value: " + s, "22008", 22008);
        }
    }

    public Timestamp getTimestamp() throws SQLException {
        String s = getString();
        if (s == null)
            return null;
        s = s.trim();
        // A date on its own is read as midnight.
        if (s.length() == 10)
            s = s + " 00:00:00";
        try {
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid timestamp value: " + s, "22008", 22008);
        }
    }

    public Date getDate(Calendar cal) throws SQLException {
        if (cal == null)
            return getDate();
        String s = getString();
        return (s == null) ? null : new Date(fromCalendar(s, cal, 0));
    }

    public Time getTime(Calendar cal) throws SQLException {
        if (cal == null)
            return getTime();
        String s = getString();
        return (s == null) ? null : new Time(fromCalendar(s, cal, 1));
    }

    public Timestamp getTimestamp(Calendar cal) throws SQLException {
        if (cal == null)
            return getTimestamp();
        String s = getString();
        if (s == null)
            return null;
        Timestamp t = new Timestamp(fromCalendar(s, cal, 2));
        int dot = s.indexOf('.');
        if (dot > 0)
            t.setNanos(Integer.parseInt((s.substring(dot + 1).trim() + "000000000").substring(0, 9)));
        return t;
    }

    /*  ------------------------  reading an output parameter list by position  -----------------  */

    public boolean wasNull() {
        return isNull;
    }

    public boolean getBoolean(int position) throws SQLException {
        seek(position);
        return getBoolean();
    }

    public byte getOneByte(int position) throws SQLException {
        seek(position);
        return getOneByte();
    }

    public short getShort(int position) throws SQLException {
        seek(position);
        return getShort();
    }

    public int getInt(int position) throws SQLException {
        seek(position);
        return getInt();
    }

    public long getLong(int position) throws SQLException {
        seek(position);
        return getLong();
    }

    public double getDouble(Descriptor d, int position) throws SQLException {
        seek(position);
        return getDouble();
    }

    public BigDecimal getBigDecimal(Descriptor d, int position) throws SQLException {
        seek(position);
        return getBigDecimal();
    }

    public BigDecimal getBigDecimalScale(int position, int scale) throws SQLException {
        seek(position);
        BigDecimal v = getBigDecimal();
        return (v == null) ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    public String getString(Descriptor d, int position) throws SQLException {
        seek(position);
        return getString();
    }

    public byte[] getByte(Descriptor d, int position) throws SQLException {
        return getByte(position);
    }

    public byte[] getByte(int position) throws SQLException {
        seek(position);
        return getByte();
    }

    public Date getDate(int position) throws SQLException {
        seek(position);
        return getDate();
    }

    public Time getTime(int position) throws SQLException {
        seek(position);
        return getTime();
    }

    public Timestamp getTimestamp(int position) throws SQLException {
        seek(position);
        return getTimestamp();
    }

    public Date getDate(int position, Calendar cal) throws SQLException {
        seek(position);
        return getDate(cal);
    }

    public Time getTime(int position, Calendar cal) throws SQLException {
        seek(position);
        return getTime(cal);
    }

    public Timestamp getTimestamp(int position, Calendar cal) throws SQLException {
        seek(position);
        return getTimestamp(cal);
    }

    public Boolean getBooleanWrapper(int position) throws SQLException {
        boolean v = getBoolean(position);
        // isNull was set by the read just done, so an undefined item gives null rather than false.
        return isNull ? null : Boolean.valueOf(v);
    }

    public Integer getIntegerWrapper(int position) throws SQLException {
        int v = getInt(position);
        return isNull ? null : Integer.valueOf(v);
    }

    public Long getLongWrapper(int position) throws SQLException {
        long v = getLong(position);
        return isNull ? null : Long.valueOf(v);
    }

    public Double getDoubleWrapper(Descriptor d, int position) throws SQLException {
        double v = getDouble(d, position);
        return isNull ? null : Double.valueOf(v);
    }
}
