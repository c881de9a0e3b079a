package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.JalapenoHelperInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of {@link LocalStorage}, backed by POJO.
 */
public class PojoBackedStorage implements QuickPersistentObject.LocalStorage {
    /**
     * Sentinel for "looked up, no id"; compared by reference in getCachedId, so only this exact
     * constant counts, never an equal string.
     */
    private static final String NULL = "NULL_ID";

    private Object mPojo;
    private JalapenoHelperInterface mHelper;
    private boolean[] mSetValues; //make sure only set values are written back
    /**
     * Once set, getCachedId answers from this string without asking the helper or the database
     * again.
     */
    private String mIdStr = null;  //cache the string representation in case metaObj garbage collected
    private CandidateKey mPK = null;
    private QuickPersistentObject mParent;

    public PojoBackedStorage(QuickPersistentObject parent) {
        mParent = parent;
    }

    /**
     * Wraps an existing pojo; init() must run first because it allocates mSetValues, which the
     * fill below writes into.
     */
    public PojoBackedStorage(QuickPersistentObject parent, Object pojo) throws CacheException {
        mParent = parent;
        mPojo = pojo;
        init();             //set the m stuff

        // there is actually no way to tell what values are set, so write them all
        Arrays.fill(mSetValues, true);
    }

    @Override
    public Dataholder getCachedId() throws CacheException {
        // A cached NULL means a previous lookup found no row, so the database is not queried again
        // for this instance.
        if (mIdStr != null) {
            //we already may know the id or at least have checked that it doesn't exist
            if (mIdStr == NULL) {
                return null;
            } else {
                return new Dataholder(mIdStr);
            }
        }

        try {
            Object id = null;
            // Without an id placeholder the pojo carries no id of its own, so the id is looked up
            // in memory and then in the database.
            if (!mHelper.hasIdPlaceholder()) {  //not creating the pojo through QuickPersistent object
                id = getIdFromDatabase();
            } else {
                id = mHelper.getPojoId(mPojo);
            }
            if (id == null) return null;
            else {
                return Dataholder.create(id);
            }
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

    /**
     * Looks in the detached-objects cache first, then by candidate key in the database. Any
     * answer, positive or negative, is cached in mIdStr; the early return when no key is found
     * leaves mIdStr unset.
     */
    private Object getIdFromDatabase() throws Exception {
        LightDatabase db = (LightDatabase) mParent.getDatabase();
        DetachedObjectsManager dom = db.getDetachedObjectsManager();
        Id id = dom.findIdInMemory(mPojo);
        if (id != null) {
            mIdStr = id.toString();
            return id;
        }

        // if not in memory, check if in back end
        if (mPK == null) mPK = (CandidateKey) mHelper.getPrimaryKey(mPojo);
        TableBasedClass cc = mParent.mClass;
        if (mPK == null) {
            mPK = dom.findPojoPrimaryKey(mPojo, cc);
        }
        //if there is no candidate key through annotations, then give up and
        //let Id assignment happen as side effect of JDBC
        if (mPK == null) return null;
        
        // A non-null result is the row id; null means no row matches the key.
        Object ret = db.existsByKey(cc, mPK, true);
        if(ret!=null){
            mIdStr = ret.toString();
        } else {
            //short circuit and avoid db call for this instance to check whether it has an id.
            mIdStr = NULL;
        }
        return ret;
    }

    @Override
    public void setCachedId(Dataholder id) throws CacheException {
        try {
            // The string is cached only when the helper did not store the id in the pojo itself; a
            // pojo with a placeholder keeps its own id.
            if (!mHelper.setPojoId(mPojo, (Serializable) id.getObject())) {
                if (id.getObject() == null) {
                    mIdStr = NULL;
                } else {
                    mIdStr = id.getString();
                }
            }
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

    @Override
    public boolean isReusable() {
        // Storage is tied to one pojo and is never reused for another object.
        return false;
    }

    @Override
    public boolean cachedValuesNotNull() {
        return mPojo != null;
    }

    /**
     * Returns null for uncacheable fields and for columns never set, so unset values are never
     * read back as if they were data.
     */
    @Override
    public Object getInternalCachedValue(ColumnBasedField cf) throws CacheException {

        if (!isCacheable(cf)) return null;

        int iii = cf.getColumnIndexForSet();
        // Index is the field's set-column position; mSetValues has one slot per cached element.
        if (!mSetValues[iii]) return null;

        // Embedded columns live in a nested pojo; a missing nested pojo reads as null, and none is
        // created on a read.
        if (isFromEmbeddedObject(cf)) {
            Object embeddedPojo = getEmbeddedObject(cf, false);
            if (embeddedPojo == null) return null;
            JalapenoHelperInterface helper = getHelperForEmbedded(cf);
            return getInternalCachedValue(embeddedPojo, helper, cf);
        } else {
            return getInternalCachedValue(mPojo, mHelper, cf);
        }
    }

    /**
     * The value comes from the pojo field at index getII(). Collections are wrapped. References
     * become either an id holder or a wrapped object, so a referenced row is never fetched here.
     */
    private Object getInternalCachedValue(Object parent,
                                          JalapenoHelperInterface helper, ColumnBasedField cf)
            throws CacheException {
        int ii = cf.getII();
        try {
            Object ret = helper.get(parent, ii);
            if (cf.isCollection()) {
                TableBasedClass cbc = (TableBasedClass) cf.getType();
                ret = new QuickCollectionObject(cbc, ret);  //does collections need pojos to support surviving abandoned state-is possible feature for later
            } else {
                if (ret != null && cf.isPersistent()) {
                    JalapenoHelperInterface helperRef = getHelperForReferenced(cf);
                    // A referenced pojo with its own id slot is passed by id alone, so no object
                    // is built.
                    if (helperRef.hasIdPlaceholder()) {
                        Serializable existingId = helperRef.getPojoId(ret);
                        return new Dataholder(Dataholder.ID, existingId); //avoid instantiating the object...
                    } else {
                        //pojo that wasn't originally created by QuickPersistentObject
                        QuickPersistentObject po = QuickPersistentObject.createPojoBackedObject((TableBasedClass) cf.getType(), ret);
                        return new Dataholder(Dataholder.OBJECT, po);
                    }
                }
            }
            return Dataholder.create(ret);
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

    /**
     * The column is marked set only when a value was really written to the pojo; skipped fields
     * stay unmarked and are not written back.
     */
    @Override
    public void setInternalCachedValue(ColumnBasedField cf, Object val) throws CacheException {

        if (!isCacheable(cf)) return;

        boolean setVal;
        if (isFromEmbeddedObject(cf)) {
            // A write creates any missing embedded parents along the path first
            // (instantiate=true).
            Object embeddedPojo = getEmbeddedObject(cf, true);
            JalapenoHelperInterface helper = getHelperForEmbedded(cf);
            setVal = setInternalCachedValue(embeddedPojo, helper, cf, val);
        } else {
            setVal = setInternalCachedValue(mPojo, mHelper, cf, val);
        }

        if (setVal) {
            int iii = cf.getColumnIndexForSet();
            mSetValues[iii] = true;
        }
    }

    /**
     * Only literals, collections of datatypes and references are kept in the pojo. Column-only
     * fields such as the class-name column never are.
     */
    private static boolean isCacheable(ColumnBasedField cf) throws CacheException {
        if (cf instanceof ColumnOnlyField) return false; //like XClassName                             
        //I don't think this is quite right for child table/embedded
        if (cf.isLiteral()) return true;
        if (cf.isCollection() && cf.isElementDatatype()) return true;
        if (cf.isPersistent()) return true;
        return false;
    }

    /**
     * Returns false when nothing was written, so the caller leaves the set flag alone. Reference
     * fields fall into that branch too, even though isCacheable accepts them.
     */
    private static boolean setInternalCachedValue(Object parent,
                                                  JalapenoHelperInterface helper, ColumnBasedField cf, Object val)
            throws CacheException {
        int ii = cf.getII();
        try {
            if (cf.isLiteral()) {
                if (val instanceof Dataholder) {
                    // Converts to the field's declared Java type before it is stored in the pojo.
                    val = ((Dataholder) val).getObject(((QuickCacheField) cf).getJavaTypeDHType());
                }
            } else if (cf.isCollection() && cf.isElementDatatype()) {
                if (val instanceof Dataholder) {
                    CacheObject co = ((Dataholder) val).getCacheObject();
                    // An empty collection holder becomes a null field, not an empty collection.
                    if (co == null) {
                        val = null;
                    } else {
                        val = co.newJavaInstance(true);
                    }
                }
            } else {
                //it's actually kind of wild that this works at all including the
                //pure literal version-QuickPersistentObject is common to multiple
                //kinds of LocalStorage, and the impl is not determined till runtime.
                return false;       //uncacheable will happen if set all values anyway
            }
            helper.set(parent, ii, val);
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
        return true;
    }

    @Override
    public void initCachedValues() throws CacheException {
        // init() runs before newInstance because it resolves mHelper, which newInstance is called
        // on.
        init();          //set the m stuff
        try {
            mPojo = mHelper.newInstance();
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

    private void init() throws CacheException { //set the m stuff
        LightDatabase db = (LightDatabase) mParent.getDatabase();
        ClassLoader mycl = db.getClassLoader();
        try {
            // The helper is resolved once and kept; mSetValues is rebuilt on every call, which
            // clears all set flags.
            if (mHelper == null) {
                mHelper = db.getDetachedObjectsManager().getObjectFactory().getHelper(mParent.mClass, mycl);
            }
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }

        // Sized to getNumberOfCachedElements(), which can grow as child-table fields are added.
        mSetValues = new boolean[mParent.mClass.getNumberOfCachedElements()];
    }

    @Override
    public void cleanupCachedValues() {
        // After this, cachedValuesNotNull() reports false until initCachedValues runs again.
        mPojo = null;
        mSetValues = null;
    }

    @Override
    public QuickPersistentObject instantiate(TableBasedClass cls,
                                             Object idArg, int pSelectMode) throws CacheException {
        return QuickPersistentObject.createPojoBackedObject(cls, idArg, pSelectMode);
    }

    private static boolean isFromEmbeddedObject(ColumnBasedField cf) {
        SQLColumn col = cf.getSQLColumn();
        if (col == null) return false;  //like if it was getXClassName()
        return col.isFromEmbeddedObject();
    }

    private JalapenoHelperInterface getHelperForEmbedded(ColumnBasedField cf) throws CacheException {
        //TODO getting helpers is now the most lightweight operation, but think about caching at a higher level
        return getHelperForType(cf.getSQLColumn().getContainingClass());
    }

    private JalapenoHelperInterface getHelperForReferenced(ColumnBasedField cf) throws CacheException {
        return getHelperForType(cf.getType());
    }

    private JalapenoHelperInterface getHelperForType(CacheClass type) throws CacheException {
        LightDatabase db = (LightDatabase) mParent.getDatabase();
        ClassLoader mycl = db.getClassLoader();
        try {
            return db.getDetachedObjectsManager().getObjectFactory().getHelper(type, mycl);
        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

    /**
     * Walks from the pojo down the chain of containing columns to the object that holds cf.
     * Example: with column path A.B.c, cols holds [B, A], which is walked from index 1 down to 0.
     */
    private Object getEmbeddedObject(ColumnBasedField cf, boolean instantiate) throws CacheException {
        SQLColumn col = cf.getSQLColumn();

        // The loop collects the containing columns from the innermost outward.
        ArrayList cols = new ArrayList();     //going be in backwards order
        while (col.isFromEmbeddedObject()) {
            col = col.getContainingColumn();
            cols.add(col);
        }

        try {
            Object ret = mPojo;
            JalapenoHelperInterface helper = mHelper;
            for (int i = cols.size(); i > 0; i--) {
                cf = (ColumnBasedField) ((SQLColumn) cols.get(i - 1)).getField();
                int fieldIndex = cf.getII(); //assuming fields are arranged for embedded and sql structures
                CacheClass type = cf.getType();
                Object child = helper.get(ret, fieldIndex);
                JalapenoHelperInterface childHelper = getHelperForType(type);
                // Creates and links a missing level only when writing; on a read a null level ends
                // the walk with null.
                if (instantiate && child == null) {
                    child = childHelper.newInstance();
                    helper.set(ret, fieldIndex, child); //set it back into parent which may be a child itself
                } else {
                    // A level may hold a Dataholder rather than a pojo; it is turned into a Java
                    // instance before the walk goes deeper.
                    if (child instanceof Dataholder) {
                        child = ((Dataholder) child).getCacheObject().newJavaInstance(true);
                    }
                }
                if (child == null) return null;
                ret = child;
                helper = childHelper;
            }
            return ret;

        } catch (CacheException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CacheException(ex);
        }
    }

}
