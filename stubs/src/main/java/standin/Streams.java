/*
 * Part of the stand-in for the database server (see CacheServer): streams and LOBs: the stream messages, handles for LOB values in rows, stream parameters.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.selberix.jdbc.SysList;

/**
 * The server's streams, held in memory as characters (a binary stream one character for each
 * byte). A LOB value of a row becomes a handle under which the session keeps a copy, which the
 * client reads and changes. A stream the client uploads for a parameter is kept under a new
 * handle until a statement binds it; one uploaded into an object's stream property is kept by
 * the session under the object's oref.
 * <p>
 * Requests and replies: OS kind (1 binary, 0 characters), oref or undefined &rarr; handle;
 * SB handle, bytes and SM handle, characters &rarr; nothing (appends); SS handle &rarr; size, kind;
 * GB handle, position (1 is the first), length &rarr; kind, pieces of at most 32000 bytes;
 * SZ handle, position, pieces &rarr; count written; SX handle, length &rarr; nothing;
 * GP handle, pattern, start &rarr; position or -1; CS handle &rarr; nothing.
 */
final class Streams {

    static final String PREFIX = "%Stream:";
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Map<String, Lob> uploads = new ConcurrentHashMap<>();
    private static final Map<Session, Map<String, Lob>> kept = Collections.synchronizedMap(new WeakHashMap<>());

    static final class Lob {
        final boolean binary;
        final StringBuilder data;

        Lob(boolean binary, String data) {
            this.binary = binary;
            this.data = new StringBuilder(data);
        }

        /** the contents: a String, or a byte[] for a binary stream */
        Object value() {
            return binary ? data.toString().getBytes(StandardCharsets.ISO_8859_1) : data.toString();
        }

        /* a piece of the request, as this stream holds it */
        String piece(SysList msg) throws SQLException {
            return binary ? new String(msg.getByte(), StandardCharsets.ISO_8859_1) : msg.getString();
        }
    }

    private Streams() {
    }

    private static Map<String, Lob> of(Session session) {
        return kept.computeIfAbsent(session, s -> new HashMap<>());
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session session, String code, SysList msg) throws java.sql.SQLException, java.io.IOException {
        if (!(code.equals("OS") || code.equals("SB") || code.equals("SM") || code.equals("SS") || code.equals("GB")
                || code.equals("SZ") || code.equals("SX") || code.equals("GP") || code.equals("CS")))
            return false;
        SysList reply = session.list();
        if (code.equals("OS")) {
            Lob lob = new Lob(msg.getInt() == 1, "");
            String handle = msg.getString();
            if (handle == null)
                uploads.put(handle = PREFIX + counter.incrementAndGet(), lob);
            else
                of(session).put(handle, lob);
            reply.set(handle);
            session.send(Session.OK, reply);
            return true;
        }
        String handle = msg.getString();
        Lob lob = (handle == null) ? null : of(session).get(handle);
        if (lob == null && handle != null)
            lob = uploads.get(handle);
        if (lob == null) {
            session.fail(460, "Unknown stream " + handle);
            return true;
        }
        StringBuilder d = lob.data;
        switch (code) {
        case "SB":
        case "SM":
            d.append(code.equals("SB") ? new String(msg.getByte(), StandardCharsets.ISO_8859_1) : msg.getString());
            break;
        case "SS":
            reply.setLong(d.length());
            reply.set(lob.binary ? 1 : 0);
            break;
        case "GB":
            int from = (int) Math.min(Math.max(msg.getLong() - 1, 0), d.length());
            int to = (int) Math.min(d.length(), from + (long) msg.getInt());
            reply.set(lob.binary ? 1 : 0);
            while (from < to) {
                int end = Math.min(to, from + (lob.binary ? 32000 : 16000));
                if (!lob.binary && end < to && Character.isHighSurrogate(d.charAt(end - 1)))
                    end--;
                String piece = d.substring(from, end);
                if (lob.binary)
                    reply.set(piece.getBytes(StandardCharsets.ISO_8859_1));
                else
                    reply.set(piece);
                from = end;
            }
            break;
        case "SZ":
            int at = (int) Math.max(msg.getLong() - 1, 0);
            StringBuilder s = new StringBuilder();
            while (!msg.atEnd())
                s.append(lob.piece(msg));
            if (d.length() < at)
                d.setLength(at);
            d.replace(at, Math.min(d.length(), at + s.length()), s.toString());
            reply.set(s.length());
            break;
        case "SX":
            long len = msg.getLong();
            if (len < d.length())
                d.setLength((int) Math.max(len, 0));
            break;
        case "GP":
            String pattern = lob.piece(msg);
            int found = d.indexOf(pattern, (int) Math.max(msg.getLong() - 1, 0));
            reply.setLong(found < 0 ? -1 : found + 1);
            break;
        default:        /* CS */
            of(session).remove(handle);
            uploads.remove(handle);
        }
        session.send(Session.OK, reply);
        return true;
    }

    /** the value to bind for a parameter: the contents of a stream the client uploaded */
    static Object resolve(Object value) {
        if (value instanceof String && ((String) value).startsWith(PREFIX)) {
            Lob lob = uploads.remove(value);
            if (lob != null)
                return lob.value();
        }
        return value;
    }

    /**
     * The value a row holds for a LOB: a handle to a stream the client reads. Takes an H2 Clob or
     * Blob, a String (characters) or a byte[] (binary).
     */
    static Object handleFor(Session session, Object lob) throws SQLException {
        Lob copy;
        if (lob instanceof Clob)
            copy = new Lob(false, ((Clob) lob).getSubString(1, (int) ((Clob) lob).length()));
        else if (lob instanceof Blob)
            copy = new Lob(true, new String(((Blob) lob).getBytes(1, (int) ((Blob) lob).length()), StandardCharsets.ISO_8859_1));
        else if (lob instanceof byte[])
            copy = new Lob(true, new String((byte[]) lob, StandardCharsets.ISO_8859_1));
        else
            copy = new Lob(false, String.valueOf(lob));
        String handle = PREFIX + counter.incrementAndGet();
        of(session).put(handle, copy);
        return handle;
    }

    /**
     * The contents the client uploaded into the stream property of the object oref (a String, or
     * a byte[] for a binary stream), for the object model; null when there are none.
     */
    static Object uploaded(Session session, String oref) {
        Lob lob = of(session).get(oref);
        return (lob == null) ? null : lob.value();
    }
}
