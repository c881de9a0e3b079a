/*
 * Reads the metadata of one class lazily through a JDBCAdapter and parses each byte reply into a
 * SysList using the database's connection info. The properties reply is parsed once by
 * checkProperties and kept in mProperties. Superclasses and queries are each built once into
 * arrays, and callers get copies of those arrays. getFields merges the declared fields with
 * inherited ones by asking each superclass for its own fields, so it walks up the whole hierarchy.
 * setAdapter only swaps the adapter; replies already cached are kept.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheQueryDefinition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A class described by the stored procedures of servers before reflection version 10, read
 * through a JDBCAdapter. The replies it reads:
 * <ul>
 * <li>getClassProperties: records of seven items, see FieldIterator; null for an unknown
 * class;</li>
 * <li>getClassAncestors: the names of the direct superclasses, the primary one last;</li>
 * <li>getClassQueries: records [query name, stored procedure name, number of parameters].</li>
 * </ul>
 */
public abstract class JDBCCacheClass extends AbstractCacheClass {

    private JDBCAdapter mAdapter;
    private SysDatabase mDB;
    /** the reply of getClassProperties, read by checkProperties */
    protected Object mProperties;
    private CacheClass[] mSupers;
    private CacheQueryDefinition[] mQueries;

    /**
     * Nothing is fetched here; each reply is read from the adapter on first use.
     */
    public JDBCCacheClass(String name, JDBCAdapter adapter, SysDatabase db) {
        super(name);
        mAdapter = adapter;
        mDB = db;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    /**
     * Binds the class to the adapter of the current connection.
     */
    public void setAdapter(JDBCAdapter adapter) {
        mAdapter = adapter;
    }

    protected void checkProperties() throws CacheException {
        // Once the reply has been parsed, the server is not asked again.
        if (mProperties != null)
            return;
        byte[] reply = mAdapter.getClassProperties(getName());
        // A null reply is how getClassProperties reports an unknown class.
        if (reply == null)
            throw new InvalidClassException(getName(), "Class " + getName() + " not found in Cache");
        mProperties = SysListProxy.createSysList(reply, mDB.getConnectionInfo());
    }

    public String getJavaPackage() throws CacheException {
        return mAdapter.getJavaPackage(getName());
    }

    /**
     * The fields declared in this class.
     */
    protected Vector getFieldsAsVector() throws CacheException {
        checkProperties();
        Vector fields = new Vector();
        for (Iterator it = new FieldIterator(mDB, mProperties); it.hasNext();)
            fields.add(it.next());
        return fields;
    }

    /**
     * The fields of this class and those of its superclasses that it does not override.
     */
    public CacheField[] getFields() throws CacheException {
        // Declared fields go in first, so their names are taken before any inherited field is
        // looked at. Example: the class declares Name, and its superclass declares Name and Age;
        // the result is the class's own Name, then the inherited Age.
        List fields = new ArrayList(getFieldsAsVector());
        Set names = new HashSet();
        for (Iterator it = fields.iterator(); it.hasNext();)
            names.add(((CacheField) it.next()).getName());
        CacheClass[] supers = getCacheSuperclasses();
        for (int i = 0; i < supers.length; i++) {
            // A superclass's getFields already includes that superclass's own inherited fields. On
            // a name clash, the superclass that comes earlier in the ancestor list wins.
            CacheField[] inherited = supers[i].getFields();
            for (int k = 0; k < inherited.length; k++)
                if (names.add(inherited[k].getName()))
                    fields.add(inherited[k]);
        }
        return (CacheField[]) fields.toArray(new CacheField[fields.size()]);
    }

    public CacheClass[] getCacheSuperclasses() throws CacheException {
        // If resolving any name fails, mSupers stays null and the next call reads the ancestors
        // again.
        if (mSupers == null) {
            List names = new ArrayList();
            try {
                Object list = SysListProxy.createSysList(mAdapter.getClassAncestors(getName()), mDB.getConnectionInfo());
                while (!SysListProxy.atEnd(list))
                    names.add(SysListProxy.getString(list));
            } catch (SQLException e) {
                throw new CacheException(e, "Bad superclass list of class " + getName());
            }
            CacheClass[] supers = new CacheClass[names.size()];
            for (int i = 0; i < supers.length; i++)
                supers[i] = mDB.getCacheClass((String) names.get(i));
            mSupers = supers;
        }
        // The caller gets a copy, so changing the returned array leaves the cache intact.
        CacheClass[] supers = new CacheClass[mSupers.length];
        System.arraycopy(mSupers, 0, supers, 0, mSupers.length);
        return supers;
    }

    public CacheQueryDefinition[] getQueries() throws CacheException {
        if (mQueries == null) {
            List queries = new ArrayList();
            try {
                Object list = SysListProxy.createSysList(mAdapter.getClassQueries(getName()), mDB.getConnectionInfo());
                // Each record is read as three items in order: query name, stored procedure name,
                // parameter count. The query is built with this class as its owner.
                while (!SysListProxy.atEnd(list))
                    queries.add(new JDBCCacheQueryInfo(mDB, this, SysListProxy.getString(list),
                            SysListProxy.getString(list), SysListProxy.getInteger(list)));
            } catch (SQLException e) {
                throw new CacheException(e, "Bad query list of class " + getName());
            }
            // The array is cached only after every record has been read, so a parse failure leaves
            // nothing cached.
            mQueries = (CacheQueryDefinition[]) queries.toArray(new CacheQueryDefinition[queries.size()]);
        }
        CacheQueryDefinition[] queries = new CacheQueryDefinition[mQueries.length];
        System.arraycopy(mQueries, 0, queries, 0, mQueries.length);
        return queries;
    }

    /**
     * The query of that name, or null.
     */
    public CacheQueryDefinition getQuery(String name) throws CacheException {
        CacheQueryDefinition[] queries = getQueries();
        // The search is linear and uses an exact, case-sensitive name comparison; the first match
        // is returned.
        for (int i = 0; i < queries.length; i++)
            if (queries[i].getName().equals(name))
                return queries[i];
        return null;
    }
}
