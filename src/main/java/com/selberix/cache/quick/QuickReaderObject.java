package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheWriter;

import java.io.Reader;
import java.io.StringReader;

/**
 * The value of a character stream property: the stream stored on the server (by its id) and the
 * text written here, which is uploaded when the object is saved. It answers the stream methods
 * Read(len), Write(text), Rewind, MoveToEnd, Clear and SizeGet.
 */
public class QuickReaderObject extends QuickCacheObject {

    /**
     * Null for a new stream; reads then fall back to the written text, or to empty.
     */
    private final String mId;
    private StringBuffer mContent;
    /**
     * Where reading has got to. Null means the next read starts over, from the written text if
     * any, else from the stored stream.
     */
    private Reader mIn;

    /** id: the stored stream, null for a new one */
    public QuickReaderObject(TableBasedClass streamClass, String id) {
        super(streamClass);
        mId = id;
    }

    public CacheReader getIn() throws CacheException {
        return new CacheReader(new CharacterStream(this));
    }

    public CacheWriter getOut() throws CacheException {
        return new CacheWriter(new CharacterStream(this));
    }

    /** the text written here, to upload; null when nothing was written */
    public Reader getInForSetting() {
        return mContent == null ? null : new StringReader(mContent.toString());
    }

    /**
     * Written text wins over the stored stream. The reader is taken when reading starts, so text
     * written after that is not seen until Rewind.
     */
    private Reader in() throws Exception {
        if (mIn == null)
            mIn = mContent != null ? getInForSetting()
                : mId != null ? ((LightDatabase) getDatabase()).getJDBCCharacterStream(mId) : null;
        return mIn == null ? new StringReader("") : mIn;
    }

    private String readAll() throws Exception {
        StringBuffer all = new StringBuffer();
        // Cleared first so the whole content is read whatever the position. Cleared again after,
        // so the next Read starts over.
        mIn = null;
        Reader in = in();
        char[] b = new char[8192];
        for (int n; (n = in.read(b)) > 0;)
            all.append(b, 0, n);
        mIn = null;
        return all.toString();
    }

    public Dataholder runInstanceMethod(String name, Dataholder[] args, int flags) throws CacheException {
        try {
            if (name.equals("Read")) {
                // Without a length, up to 32000 characters are read. At the end read gives -1, so
                // the result is "".
                char[] b = new char[args.length > 0 ? args[0].getIntValue() : 32000];
                int n = in().read(b);
                return new Dataholder(new String(b, 0, Math.max(n, 0)));
            } else if (name.equals("Write")) {
                if (mContent == null)
                    mContent = new StringBuffer();
                mContent.append(args[0].getString());
                return new Dataholder("1");
            } else if (name.equals("Rewind")) {
                mIn = null;
                return new Dataholder("1");
            } else if (name.equals("MoveToEnd")) {
                // The whole content becomes the written text, so later Writes append to it and all
                // of it is uploaded on save.
                mContent = new StringBuffer(readAll());
                return new Dataholder("1");
            } else if (name.equals("Clear")) {
                mContent = new StringBuffer();
                mIn = null;
                return new Dataholder("1");
            } else if (name.equals("SizeGet")) {
                // readAll clears the position, so it is put back. SizeGet does not move the
                // reader.
                Reader keep = mIn;
                int size = readAll().length();
                mIn = keep;
                return new Dataholder(size);
            }
        } catch (CacheException e) {
            // CacheExceptions pass as they are; anything else is wrapped with the method name.
            throw e;
        } catch (Exception e) {
            throw new CacheException(e, "Stream method " + name + " failed");
        }
        // Any other method goes to the superclass.
        return super.runInstanceMethod(name, args, flags);
    }

    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException {
        return Dataholder.create(null);
    }

    public void setProperty(int ii, int jj, int kk, int mode, String name, Dataholder value) throws CacheException {
    }

    /** a stream is saved with the object holding it */
    public int save(boolean recursive) throws CacheException {
        return 0;
    }
}
