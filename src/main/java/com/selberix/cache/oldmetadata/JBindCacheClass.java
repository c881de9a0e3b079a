package com.selberix.cache.oldmetadata;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class of the old metadata on a live database: the read-only description with the methods
 * of the class (the reply of CPPStoredProc_getClassMethods, see MethodIterator).
 */
public class JBindCacheClass extends ReadOnlyCacheClass {

    private int mReferences;
    private CacheMethod[] mMethods;

    public JBindCacheClass(JBindDatabase db, String name) throws CacheException {
        super(name, db.getAdapter(), db);
        // Registers with the database as it is made; close removes it.
        db.addClass(this, null);
    }

    private JBindDatabase db() {
        return (JBindDatabase) getDatabase();
    }

    /**
     * Counts one more user of this class; close undoes it.
     */
    public void incrementReferences() {
        mReferences++;
    }

    public void close() {
        // The count starts at 0. A close without a matching incrementReferences removes the class
        // from the database at once.
        mReferences--;
        if (mReferences <= 0)
            db().removeClass(this);
    }

    public CacheField[] getDeclaredFields() throws CacheException {
        List fields = getFieldsAsVector();
        return (CacheField[]) fields.toArray(new CacheField[fields.size()]);
    }

    public CacheMethod[] getMethods() throws CacheException {
        // The methods are read from the server only once, then cached.
        if (mMethods == null) {
            List methods = new ArrayList();
            for (Iterator it = new MethodIterator(db(), this, db().getAdapter().getClassMethods(getName())); it.hasNext();)
                methods.add(it.next());
            mMethods = (CacheMethod[]) methods.toArray(new CacheMethod[methods.size()]);
        }
        // Returns a copy, so callers cannot change the cached array.
        return mMethods.clone();
    }

    /**
     * The method with this full or simple signature, else the first method of this name; null
     * when there is none.
     */
    public CacheMethod getMethod(String signature) throws CacheException {
        CacheMethod[] methods = getMethods();
        // First pass: equals with a String matches a full or simple signature. Second pass: name
        // only, so among overloads the first in reply order wins.
        for (int i = 0; i < methods.length; i++)
            if (methods[i].equals(signature))
                return methods[i];
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(signature))
                return methods[i];
        return null;
    }

    public Iterator getMethodSignatures() throws CacheException {
        // Asks the server again on every call; the cached methods are not used.
        return new MethodSignatureIterator(db(), db().getAdapter().getClassMethods(getName()));
    }
}
