/*
 * Holds a binary stream property value and answers its stream methods by name in
 * runInstanceMethod. Reads come from the content written here if there is any, else from the
 * stored stream fetched by id through the database, else from an empty stream. Writes append to an
 * in-memory buffer, which getInForSetting hands out for upload. mIn keeps the read position
 * between Read calls, and setting it to null makes the next read start from the beginning again.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.classes.BinaryStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The value of a binary stream property: the stream stored on the server (by its id) and the
 * content written here, which is uploaded when the object is saved. It answers the stream
 * methods Read(len), Write(data), Rewind, MoveToEnd, Clear and SizeGet.
 */
public class QuickStreamObject extends QuickCacheObject {

    private final String mId;
    private ByteArrayOutputStream mContent;
    private InputStream mIn;

    /** id: the stored stream, null for a new one */
    public QuickStreamObject(TableBasedClass streamClass, String id) {
        super(streamClass);
        mId = id;
    }

    public CacheInputStream getIn() throws CacheException {
        return new CacheInputStream(new BinaryStream(this));
    }

    public CacheOutputStream getOut() throws CacheException {
        return new CacheOutputStream(new BinaryStream(this));
    }

    /** the content written here, to upload; null when nothing was written */
    public InputStream getInForSetting() {
        return mContent == null ? null : new ByteArrayInputStream(mContent.toByteArray());
    }

    /**
     * Opens the read stream lazily, so once a stream is open it stays in use until something
     * resets mIn.
     */
    private InputStream in() throws CacheException, SQLException {
        if (mIn == null)
            mIn = mContent != null ? getInForSetting()
                : mId != null ? ((LightDatabase) getDatabase()).getJDBCBinaryStream(mId) : null;
        return mIn == null ? new ByteArrayInputStream(new byte[0]) : mIn;
    }

    /**
     * Reads from the current position to the end, so callers first set mIn to null to count from
     * the start; it then clears mIn so the next Read restarts.
     */
    private byte[] readAll() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        InputStream in = in();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;)
            all.write(b, 0, n);
        mIn = null;
        return all.toByteArray();
    }

    public Dataholder runInstanceMethod(String name, Dataholder[] args, int flags) throws CacheException {
        try {
            if (name.equals("Read")) {
                // Reads at most 32000 bytes when no length is given.
                byte[] b = new byte[args.length > 0 ? args[0].getIntValue() : 32000];
                int n = in().read(b);
                // read returns -1 at the end, so this yields an empty array; reading 10 of 32000
                // bytes copies exactly 10.
                byte[] r = new byte[Math.max(n, 0)];
                System.arraycopy(b, 0, r, 0, r.length);
                return new Dataholder(r);
            } else if (name.equals("Write")) {
                if (mContent == null)
                    mContent = new ByteArrayOutputStream();
                mContent.write(args[0].getBinary());
                return new Dataholder("1");
            } else if (name.equals("Rewind")) {
                mIn = null;
                return new Dataholder("1");
            } else if (name.equals("MoveToEnd")) {
                // Copies the whole current stream into the buffer so later Writes append after it:
                // 100 stored bytes plus a 5-byte Write upload as 105.
                mIn = null;
                byte[] old = readAll();
                mContent = new ByteArrayOutputStream();
                mContent.write(old);
                return new Dataholder("1");
            } else if (name.equals("Clear")) {
                mContent = new ByteArrayOutputStream();
                mIn = null;
                return new Dataholder("1");
            } else if (name.equals("SizeGet")) {
                // Keeps the open stream aside and puts it back afterwards, so a Read after SizeGet
                // continues where it was.
                InputStream cur = mIn;
                mIn = null;
                int size = readAll().length;
                mIn = cur;
                return new Dataholder(size);
            }
        } catch (CacheException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped with the method name; a CacheException above passes
            // through unchanged.
            throw new CacheException(e, "Stream method " + name + " failed");
        }
        return super.runInstanceMethod(name, args, flags);
    }

    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException {
        // A stream has no properties, so every get returns an empty holder and every set is
        // ignored.
        return Dataholder.create(null);
    }

    public void setProperty(int ii, int jj, int kk, int mode, String name, Dataholder value) throws CacheException {
    }

    /** a stream is saved with the object holding it */
    public int save(boolean recursive) throws CacheException {
        return 0;
    }
}
