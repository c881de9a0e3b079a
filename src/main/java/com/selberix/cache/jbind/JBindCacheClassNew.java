/*
 * Describes one server class for the JBind connector and registers it with the JBindDatabase as it
 * is created. It is built either by name from the database's read-only view or from a
 * JavaClassDef. Its factory methods create related classes, fields and methods bound to the same
 * database, so metadata loaded through it stays attached there. close lowers mReferences and
 * unregisters the class once the count is no longer positive.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.cache.metadata.CacheArgumentIntrospector;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

public class JBindCacheClassNew extends AbstractCacheClass {
    private JBindDatabase mDB;
    protected int mReferences;

    public JBindCacheClassNew(JBindDatabase db, String name, boolean loadSuper, boolean loadSubclasses) throws CacheException {
        super(db.getReadOnlyDatabase(true), name, loadSuper, loadSubclasses);
        db.addClass(this, null);
        mDB = db;
    }

    public JBindCacheClassNew(JBindDatabase db, JavaClassDef def) throws CacheException {
        super(def);
        db.addClass(this, null);
        mDB = db;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    public CacheClass createClass(JavaClassDef def) throws CacheException {
        return new JBindCacheClassNew(mDB, def);
    }

    public CacheClass createClass(String className) throws CacheException {
        // Classes created by name here do not load their superclasses or subclasses.
        return new JBindCacheClassNew(mDB, className, false, false);
    }

    public CacheField createField(JavaPropDef propDef) throws CacheException {
        return new JBindCacheField(mDB, this, propDef);
    }

    public CacheMethod createMethod(CacheClassMetadata clazz, JavaMethodDef methodDef) throws CacheException {
        return new JBindCacheMethod(mDB, clazz, this, methodDef);
    }

    public CacheArgument createArgument(JavaMtdArgDef arg) throws CacheException {
        return new CacheArgumentIntrospector(this, arg);
    }

    public void close() {
        mReferences--;
        // Uses <= so a close with mReferences still at 0 takes it to -1 and still removes the
        // class.
        if (mReferences <= 0) {
            mDB.removeClass(this);
        }
    }
}
