/*
 * Adapts a table-based class to the CacheObject interface for a lightweight database, keeping a
 * usage count, user data and state bits for each object; id and oid come from subclasses and are
 * null here. The count is raised and lowered under a lock on the owning LightDatabase, and
 * reaching zero on an object with an oid marks it closed and passes it to the database's
 * closeObject. valueToSave turns a field's Dataholder into the value to write, or saves child rows
 * and relationship members itself. Equality and hashing use the id when there is one, otherwise
 * identity.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.RelationshipObject;
import com.selberix.jdbc.QuickStatement;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SList;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * Abstract Cache Object class
 *
 */
public abstract class QuickCacheObject implements CacheObject {

    /**
     * Shared sentinel: valueToSave treats an incoming value equal to it as nothing to write, and
     * returns it for a non-empty collection whose owner has no id yet.
     */
    protected static Object UNCHANGED = QuickStatement.UNCHANGED_OBJECT;
    /**
     * Class of the object.
     */
    protected TableBasedClass mClass;

    private Object mUserData;
    /**
     * Usage count: zero or more means open, and any negative value means closed. forceClose,
     * decreaseCount and cleanup each store a different negative value (-20, -100, -10).
     */
    private int mCount;
    /**
     * When set, decreaseCount throws rather than quietly closing the object once the count reaches
     * zero.
     */
    private boolean mAssertNotClosed = false;

    /**
     * Object's state bits
     */
    protected int mState;

    protected QuickCacheObject(TableBasedClass tClass) {
        mClass = tClass;
        mCount = 0;
    }

    /**
     * @return interface CacheObject
     */

    public CacheObject getMe() {
        return this;
    }

    /**
     * Get type name (class name).
     *
     * @return type name.
     */
    public String getTypeName() {
        return mClass.getName();
    }

    /**
     *
     * @return this object's id as an int, or zero if the object has no
     * numeric id
     */
    public int getOref() throws ObjectClosedException {
        // Any CacheException while reading the id is treated like a missing id, so this method
        // never passes that exception on.
        Id id;
        try {
            id = getId();
        } catch (CacheException cacheEx) {
            id = null;
        }
        if (id == null) {
            return 0;
        }
        else {
            try {
                // Only ids that are whole decimal numbers convert: id "42" gives 42, while "A7" or
                // a value beyond int range gives 0.
                return Integer.parseInt(id.toString());
            } catch (NumberFormatException nfe) {
                return 0;
            }
        }
    }

    /**
     *
     * @return this object ZRef class instance. ZRef is a shorthand for
     * Zero Reference.
     */
    public final Object getZRef(){
        // A new view object is made on each call. It reads class name and id from this object
        // whenever it is used, so it reflects later saves.
        return new ZRef();
    }


    public SysDatabase getDatabase() {
        if (mClass == null) {
            return null;
        }
        return mClass.getDatabase();
    }

    /**
     * Not allowed for QuickCacheObject
     */
    public void setCacheClass(CacheClass cacheClass) throws CacheException {
        throw new CacheException("Call to setCacheClass not allowed in this implementation of CacheObject");
    }

    public CacheClass getCacheClass() {
        // The cast works only because mClass, a TableBasedClass, is also a CacheClass.
        return (CacheClass)mClass;
    }

    public Id getId() throws CacheException {
        return null;
    }

    public Oid getOid() throws CacheException {
        return null;
    }

    public int saveRequiredFields() throws CacheException {
        throw new UnsupportedOperationException("Method saveRequiredFields() is not implemented in class com.selberix.cache.quick.QuickCacheObject");
    }

    public void delete() throws CacheException {
        getDatabase().deleteObject(getOid());
    }

    /**
     * True if closed.  Once closed, accessing the object
     * is not allowed.
     *
     * @return Whether the object is closed or not.
     */
    public boolean isClosed() {
        // Every closing path stores a negative count, so this one test covers all of them.
        return mCount < 0;
    }

    /**
     * Explicitly close the object
     *
     */

    public  void forceClose()
    throws CacheException{
        Oid oid = getOid();
        if (oid != null) {
            ((LightDatabase)getDatabase()).closeObject(oid, this);
        }
        // Set even when there is no oid, so the object counts as closed from here on either way.
        mCount = -20;
    }

    /**
     * Not supported - always throws ReferenceCountingException
     *
     * @throws {@link com.selberix.objects.CacheException}
     */
    public void increaseReferenceCount()
    throws CacheException {
        throw new ReferenceCountingException("This is not a reference counting object");
    }

    /**
     * Not supported - always throws ReferenceCountingException
     */
    public void decreaseReferenceCount()
    throws CacheException {
        throw new ReferenceCountingException("This is not a reference counting object");

    }

    /**
     *Not supported - always throws CacheException
     */
    public Dataholder[] runInstanceMethod(String methodName, int[] oreflist,
            Dataholder[] args, int flags) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    /**
     * Run instance method
     *
     * @param methodName     Name of the method
     * @param args           Array of arguments passed to the method
     * @param flags          Flags specific to the method called
     *
     * @return               Dataholder returned by the method
     *
     * @throws com.selberix.objects.CacheException
     *
     */
    public  Dataholder runInstanceMethod(String methodName,
            Dataholder[] args,
            int flags)
            throws CacheException {

        // see if it is a getter for a calculated property

       if (methodName.endsWith("Get")) {
           // A null result means the name is not the getter of a calculated property, and
           // execution goes on to the exception below.
           Dataholder result = checkIfCalculatedProperty(methodName, flags);
           if (result != null) {
               return result;
           }
       }
         throw new CacheException("Not supported feature. Use full Database implementation.");

    }

    private Dataholder checkIfCalculatedProperty(
                                      String methodName, int flags)
    throws CacheException {

        CacheField calc = mClass.isGetterForCalculatedProperty(methodName);
        if (calc != null) {
            // The property is read through the class and property indexes stored on the field.
            // getProperty comes from the subclass.
            return getProperty(calc.getII(), calc.getJJ(), flags, calc.getName());
        }

        return null;
    }

    /**
     * Create instance of corresponding Java class
     *
     * @return       object of the corresponding java class.
     *
     */
    public Object newJavaInstance()
            throws CacheException {
        return newJavaInstance(false);
    }

   /**
     * Create instance of corresponding Java class
     *
     * @param deep   deeply instantiate all references
     *
     * @return       object of the corresponding java class.
     *
     *
     */

    public Object newJavaInstance(boolean deep)
            throws CacheException {
        return getCacheClass().newInstance(this, deep);
    }

    /**
     * Set User Data to hold user specific object
     *
     * @param   userDataObject
     *
     */

    public void setUserData(Object userDataObject) {
        mUserData  = userDataObject;
    }

    /**
     * Get User Data
     *
     * @return     previously set user specific object
     *
     */
    public Object getUserData() {
        return mUserData;
    }

    public void increaseCount() throws CacheException {
        LightDatabase db = (LightDatabase)getDatabase();
        // Locks the database object, the same lock decreaseCount takes, so concurrent count
        // changes on objects of one database are serialized.
        synchronized (db){
            if (mCount < 0) {
                // throwClosedException prints the stack and throws IllegalStateException, so the
                // count is not raised.
                throwClosedException("Increasing count on closed object. Count = " + mCount);
            }
            mCount++;
        }
    }

    protected void reinstate() {
        // Sets the count back to zero, which makes a closed object open again.
        mCount = 0;
    }

    public void decreaseCount() throws CacheException {
        LightDatabase db = (LightDatabase)getDatabase();
        synchronized (db) {
            // Objects without an oid can fall to zero and stay open, since only the branch below
            // closes them.
            mCount--;
            if (mCount == 0 && getOid() != null) {
                // Stored before closeObject runs, so the object already reports itself closed
                // while the database handles it.
                mCount = -100;     // special CLOSED value
                if (mAssertNotClosed) {
                    String msg = "Object " + toString() +  " registered for assertion and is being closed";
                    CacheException cce = new CacheException(msg);
                    cce.printStackTrace();
                    throw cce;
                }
                db.closeObject(getOid(),this);
            }
        }
    }

    /**
     * get current count. May be needed for checks
     *
     * @return count of usages
     */
    protected int getCount() {
        return mCount;
    }

    /**
     * Marks the object as closed, or further decreases the count
     * if it is already closed
     */
    protected void cleanup() {
        // An object that is already closed goes further negative (-100 becomes -101), so the count
        // never climbs back toward zero. An open object jumps straight to -10.
        if (mCount < 0) {
            mCount--;
        }
        else {
            mCount = -10;
        }
    }

    protected static void throwClosedException(String msg){
        RuntimeException iae = new IllegalStateException(msg);
        iae.printStackTrace(System.out);
        iae.printStackTrace(System.err);
        throw iae;
    }

    public void assertNotClosed(boolean on) throws CacheException {
        // Switching the assertion on for an object that is already closed fails at once. Switching
        // it off always succeeds.
        if (on && isClosed()) {
            String msg  = "Object " + toString() + " is already closed";
            CacheException cce = new CacheException(msg);
            throw (cce);
        }
        mAssertNotClosed = on;
    }



    public String toOrefString()throws CacheException {
        return getZRef().toString();
    }

    public boolean equals(Object obj){
        if (this == obj){
            return true;
        }
        if (!(obj instanceof QuickCacheObject)){
            return false;
        }
        Id id;
        try {
            id = getId();
        } catch (CacheException e) {
            id = null;
        }

        // Without an id, only identity counts, so two unsaved objects are never equal. hashCode
        // follows the same rule.
        if (id == null){
            // By this point obj cannot be this, so this returns false.
            return obj == this;
        }
        QuickCacheObject other = (QuickCacheObject)obj;

        try {
            // Both the class and the id must match: equal ids under different classes are not
            // equal.
            return (mClass.equals(other.mClass) && id.equals(other.getId()));
        } catch (CacheException e) {
            return false;
        }
    }

    public int hashCode(){
        Id id;
        try {
            id = getId();
        } catch (CacheException e) {
            id = null;
        }
        if (id == null){
            return System.identityHashCode(this);
        }
        return id.hashCode();
    }

    protected Object valueToSave(ColumnBasedField field, Object value, boolean recursive) throws CacheException {
        // Null is returned when there is nothing to write: no value, the UNCHANGED sentinel, or
        // any embedded field.
        if (value == null || value.equals(UNCHANGED) || field.isEmbedded()) {
            return null;
        }
        Dataholder dh = (Dataholder)value;
        LightDatabase ldb = (LightDatabase)getDatabase();
        Object simpleValue = dh.getObject();
        int collType = field.getCollectionType();
        String elemTypeName = field.getElementTypeName();
        // Collection type code 32 carries a QuickStreamObject whose input is wrapped as a binary
        // stream. Code 64 carries a QuickReaderObject wrapped as a character stream. Code 0 is a
        // single value.
        if (collType == 32){
            simpleValue = ldb.wrapBinaryStream(((QuickStreamObject)simpleValue).getInForSetting(), this);
        }
        else if (collType == 64){
            simpleValue = ldb.wrapCharacterStream(((QuickReaderObject)simpleValue).getInForSetting(), this);
        }
        else if (collType == 0){
            if (field.isObject()){
                 if (dh.getType() == Dataholder.ID) {
                     // A holder that already contains an id gives back its string form as the
                     // stored reference.
                     return dh.getString();
                 }
                 CacheObject ccobj = dh.getCacheObject();
                 if (ccobj == null) {
                     // With no referenced CacheObject, the holder itself is passed on as the
                     // value.
                     simpleValue = dh;
                 }
                 else {
                    if (!getDatabase().equals(ccobj.getDatabase())){
                        throw new CacheException("Attempt to save persistent " + ccobj +
                                  " object from another database: " + ccobj.getDatabase() + " in " + getDatabase());
                    }
                    Id id = ccobj.getId();
                    // The referenced object is saved first when the save is recursive or it has no
                    // id yet. After that it has an id, whose string becomes the stored value.
                    if (recursive || id == null){
                        ccobj.save(recursive);
                        id = ccobj.getId();
                    }
                    simpleValue = id.toString();
                 }
            }
            else { // simple property
                if (simpleValue instanceof SList) { 
                    simpleValue =((SList)simpleValue).getData();
                }
                else if (simpleValue instanceof Collection && field.getTypeName().equals("%Library.List")) {
                    SList list = new SList();
                    list.addAll((Collection)simpleValue);
                    simpleValue =list.getData();
                }
                else if (simpleValue == null){
                    simpleValue = dh;
                }
                else if (simpleValue instanceof Character){
                    // A char is stored as its numeric code, so 'A' becomes 65.
                    simpleValue = new Integer(((Character)simpleValue).charValue());
                }
            }
        }
        else { // collection
            simpleValue = dh.getCollection();
            if (simpleValue == null) {
                return null;
            }
            String childTableName = field.getChildTableName();
            if (childTableName != null){
                // The class for the child table is registered on first use, except for
                // relationship fields.
                if (!ldb.isClassRegistered(childTableName) && (!field.isRelationship())){
                    ldb.createQuickCacheClass(field);
                }
                Id objId = getId();
                // Child rows are keyed by the owner's id, so without an id they cannot be written
                // yet. Null tells the caller nothing changed for an empty collection, and
                // UNCHANGED is returned for a non-empty one.
                if (objId == null) {
                    if (isEmpty(simpleValue)) {
                        return null;
                    }
                    return UNCHANGED;
                }
                if (collType == 8) {
                    // Code 8 writes list elements as child rows under the owner id. Code 1 further
                    // down does the same for map entries.
                    ldb.saveChildList(childTableName, objId.toString(), (List)simpleValue, recursive);
                }
                else if (collType == 21){
                    List list;
                    // Code 21 takes members from a RelationshipObject. Any other value must be an
                    // empty list, and a non-empty one raises SystemError.
                    if (simpleValue instanceof RelationshipObject){
                        list = ((RelationshipObject)simpleValue).asList(); // CacheRelationshipObject
                    }
                    else {
                        list = (List)simpleValue; // it can be empty list
                        if (list != null && !list.isEmpty()){
                            throw new SystemError("Wrong type for relationship!");
                        }
                    }

                    // list can be null if not unfurled
                    if (list != null && !(list.isEmpty())){
                        // collection has not been loaded
                        if ((list instanceof LazyList) && !((LazyList)list).isInitialized()){
                            // A lazy list that was never loaded has no member changes to save, so
                            // it is skipped.
                            return null;
                        }
                        saveOMRelationship(field, list, recursive);
                    }
                }
                else if (collType == 19){
                    List list;
                    if (simpleValue instanceof RelationshipObject){
                        list = ((RelationshipObject)simpleValue).asList(); // CacheRelationshipObject
                    }
                    else {
                        list = (List)simpleValue; // it can be empty list
                        if (!list.isEmpty()){
                            throw new SystemError("Wrong type for relationship!");
                        }
                    }

                    //check if collection has been loaded
                    if ((list instanceof LazyList) && !((LazyList)list).isInitialized()){
                              // As with code 21, an unloaded lazy list is left unsaved.
                              return null;
                    }
                    // As in the one-many branch, a null list (not unfurled) is skipped.
                    if (list != null) {
                        savePCRelationship(list, recursive);
                    }
                }
                else if (collType == 1){
                    ldb.saveChildArray(childTableName, objId.toString(), (Map)simpleValue, recursive);
                }
                else { // unsupported array
                    throw new CacheException("Unsupported collection type: " + collType);
                }
                // Child rows and relationship members were written directly above, so the column
                // itself gets no value.
                return null;  //already persisted
            }
            // Child table has not been defined
            if (field.isElementPersistent()){
                if (field.isList()){
                    simpleValue = ldb.wrapRefList((List)simpleValue, recursive);
                }
                else if (collType == 1){
                    simpleValue = ldb.wrapRefArray((Map)simpleValue, recursive);
                }
                else { // unsupported array
                    throw new CacheException("Unsupported collection type: " + collType);
                }

            }
            else if (field.isElementSerial()) {
                if (field.isList()) {
                    simpleValue = ldb.wrapSerialList((List)simpleValue);
                }
                else if (collType == 1) {
                    simpleValue = ldb.wrapSerialArray((Map)simpleValue);
                }
                else { // unsupported array
                    throw new CacheException("Unsupported collection type: " + collType);
                }
            }
            else if (field.isElementDatatype()) {

                 if (field.isList()) {
                    if ("%Library.Currency".equals(elemTypeName)) {
                        // Currency elements get four decimal places before wrapping. See
                        // scaleCurrency.
                        simpleValue = scaleCurrency((List)simpleValue);
                    }
                    simpleValue = ldb.wrapPrimList((List)simpleValue);
                 }
                 else if (collType == 1) {
                     if ("%Library.Currency".equals(elemTypeName)) {
                         simpleValue = scaleCurrency((Map)simpleValue);
                     }
                     simpleValue = ldb.wrapPrimArray((Map)simpleValue);
                 }
                 else { // unsupported array
                    throw new CacheException("Unsupported collection type: " + collType);
                 }

            }
            else { // unsupported type
                throw new CacheException("Unsupported collection element type");
            }
        }
        return simpleValue;
    }
    private static boolean isEmpty(Object collection){
        if (collection == null){
            return true;
        }
        if (collection instanceof Collection){
            return ((Collection)collection).isEmpty();
        }
        // Any value that is neither null nor a Collection is assumed to be a Map. Anything else
        // fails the cast.
        return ((Map)collection).isEmpty();
    }

    private static List scaleCurrency(List list){
        List newlist = new ArrayList(list.size());
        for (Iterator it = list.iterator();it.hasNext();){
            Object o = it.next();
            if (o instanceof BigDecimal){
                // Rounds to exactly four places, half up: 1.23456 becomes 1.2346, and 2.5 becomes
                // 2.5000. Other element types are copied unchanged into a new list, so the
                // caller's list is not modified.
                o = ((BigDecimal)o).setScale(4, BigDecimal.ROUND_HALF_UP);
            }
            newlist.add(o);
        }
        return newlist;
    }

    private static Map scaleCurrency(Map map){
        Map newmap = new HashMap(map.size());
        for (Iterator it = map.entrySet().iterator();it.hasNext();){
            Map.Entry entry =(Map.Entry)it.next();
            Object o = entry.getValue();
            if (o instanceof BigDecimal){
                // Same four-place half-up rounding as the list version, put into a new HashMap
                // with the same keys.
                o = ((BigDecimal)o).setScale(4, BigDecimal.ROUND_HALF_UP);
            }
            newmap.put(entry.getKey(), o);
        }
        return newmap;
    }
    /**
     * Return the state of a field of a serialized object
     *
     * @param fieldvalue
     * @exception com.selberix.objects.CacheException
     */
    public Object getSerialState(Object fieldvalue)
            throws CacheException {
        throw new CacheException("Object of class " + mClass.getName()
                + " is not serializable");
    }
    private void savePCRelationship(List list, boolean recursive) throws CacheException {
        for (Iterator it = list.iterator();it.hasNext();){
            RegisteredObject ro = (RegisteredObject)it.next();
            if (!getDatabase().equals(ro.getDatabase())){
               throw new CacheException("Attempt to save persistent " + ro +
                         " object from another database: " + ro.getDatabase() + " in " + getDatabase());
            }
            // Each member class's parent field is set to a holder of this object, and then the
            // member is saved, so it points back to this owner.
            ColumnBasedField parent  =(ColumnBasedField) ((TableBasedClass)ro.getCacheClass()).getParentField();
            QuickPersistentObject member = (QuickPersistentObject)ro.getProxy();
            // forget about closed members
            if (member.isClosed()){
                // Closed members are skipped without error.
                continue;
            }
            member.setProperty(parent, new Dataholder(this), true, false);
            member.save(recursive);
        }
    }
    /**
     * Save the members of a relationship, setting their inverse
     * property to this object
     *
     */
     private void saveOMRelationship(ColumnBasedField field, List list, boolean recursive) throws CacheException {
         List children = list;
         // The caller's list is copied only when a member must be dropped, so the list passed in
         // is never changed.
         boolean fixed = false;
         String inverseName = field.getInverseFieldName();
         Database ldb = getDatabase();
         String clsName = null;
         // Bulk save is tried only when the server supports it. It stays on only if every kept
         // member has the same class, none is in the middle of saving, and all are new or all
         // already exist. Once it is off, the checks below no longer run.
         boolean multiple = ((LightDatabase)ldb).serverSupportsBulk();
         boolean onlyExisting = true;
         boolean onlyNew = true;
         for (Iterator it = list.iterator(); it.hasNext();){
             RegisteredObject ro = (RegisteredObject)it.next();
             if (!ldb.equals(ro.getDatabase())){
                   throw new CacheException("Attempt to save persistent " + ro +
                             " object from another database: " + ro.getDatabase() + " in " + getDatabase());
             }
             QuickPersistentObject member = (QuickPersistentObject)ro.getProxy();
             // forget about closed members
             if (!member.isClosed()){
                 TableBasedClass cacheClassM = (TableBasedClass)ro.getCacheClass();
                 ColumnBasedField prop  = (ColumnBasedField)cacheClassM.getField(inverseName);
                 member.setProperty(prop, new Dataholder(this), true, false);
                 // Both the 0xff00 bits and the 0x10 bit must be set. setStateReadDirty sets
                 // 0xff01, which gives 0xff01 & 0xff10 = 0xff00, so such a member is dropped here.
                 if ((member.getState() & 0xff10) != 0xff10){
                     // has not been read
                     if (!fixed) {
                          // The inverse property has already been set on the member, even though
                          // the member is left out of the save.
                          children = new ArrayList(list);
                          fixed = true;
                     }
                     children.remove(ro);
                     continue;
                 }

                 // piece of optimization code
                 if (multiple) {
                    if (member.getId() == null){
                        onlyExisting = false;
                    }
                    else {
                        onlyNew = false;
                    }

                    // The failure case - some member object is being saved
                    // probably in circular save
                    if (member.inSave) {
                        multiple = false;
                    }
                    // mixed, can't proceed
                    if (!onlyExisting && !onlyNew){
                        multiple = false;
                    }
                    if (clsName == null){
                        clsName = cacheClassM.getName();
                    }
                    else if (!clsName.equals(cacheClassM.getName())) {
                        multiple = false;
                    }
                 } // multiple

             }
             else {
                 if (!fixed) {
                      children = new ArrayList(list);
                      fixed = true;
                 }
                 children.remove(ro);
             }
         }
         // Both flags stay true only when no kept member reached the checks, for example when
         // every member was dropped. In that case there is nothing to save in bulk.
         if (onlyExisting && onlyNew) {
             multiple = false;
         }
         if (multiple) {
             if (onlyExisting){
                 // All existing members are saved with one saveObjects call, and all new ones with
                 // one createObjects call, keyed by the shared class name.
                 ldb.saveObjects(clsName, children);
             }
             else if (onlyNew) {
                 ldb.createObjects(clsName, children);
             }
         }
         else {
            for (Iterator it = children.iterator(); it.hasNext();){
                 RegisteredObject ro = (RegisteredObject)it.next();
                QuickPersistentObject member = (QuickPersistentObject)ro.getProxy();
                // Members already in a save are skipped. This avoids re-entering a save that is
                // already underway, as in circular references.
                if (!member.isInSave()) {
                    member.save(recursive);
                }
            }
         }
     }

    public int getState(){
        return mState;
    }

    /**
     * Mark object as persistently not changed
     *
     */
    public void clearReadState(){
        // Clears only the low four bits. The 0xff00 bits set by setStateReadDirty stay.
        mState &= ~0xf;
    }

    /**
     * Mark object as newly read after change
     *
     */

    public void setStateReadDirty(){
        mState |=  0xff01;
    }

    /**
     * ZRef is an abbreviation of Zero Reference
     */
    public class ZRef {
        public String getClassName() throws CacheException{
            return QuickCacheObject.this.getCacheClass().getName();
        }

        public String getIdString() throws CacheException{
            return QuickCacheObject.this.getIdValue();
        }


        public String toString(){
            try {
                return getIdString() + "@" + getClassName();
            } catch (CacheException e) {
                return e.toString();
            }
        }
    };

    public Object getPojo(){
        return null;
    }

    public void setPojo(Object obj) throws CacheException{
    };

    protected String getIdValue()throws CacheException{
        Id id = getId();
        // The id's string form, or null when the subclass supplies no id.
        return id == null ? null : id.toString();
    }


}
