/*
 * Presents an Iterator as a List that copies elements into an internal ArrayList only as callers
 * reach them, passing each one through an optional Transformer on the way in. The source iterator
 * is either given directly or produced on first access by an Initializer, whose postInit may also
 * declare the total size. The list and its iterators share index state: mContent holds elements 0
 * to mMaxIndex, and mSize is -1 while the count is unknown. Once the feeder runs dry the list is
 * marked loaded and drops its feeder, initializer and transformer. Structural changes through an
 * iterator first load everything, and serialization writes the loaded ArrayList in place of the
 * list.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List that pulls its elements from an iterator on demand,
 * optionally transforming each one before adding it to the underlying list
 */
public class LazyList extends AbstractSequentialList implements Serializable {

    //feeder related data
    private Iterator mFeeder;
    /**
     * Index of the last element pulled into mContent, or -1 when none has been.
     */
    private int mMaxIndex;
    /**
     * True once the feeder is exhausted or the list was cleared; after that no more elements are
     * pulled.
     */
    private boolean mLoaded;
    //List data
    private int mSize = -1;
    private ArrayList mContent;
    private Transformer mTransformer;
    private Initializer mInitializer;
    
    public interface Transformer {
        public Object transform(Object obj) throws Exception;
    }
    
    public interface Initializer {
        public Iterator init() throws Exception;
        public void postInit(LazyList list) throws Exception; 
        public void injectData(Object obj);
    }
    
    /**
     * Leaves the list with neither feeder nor initializer, so setFeeder or setInitializer must be
     * called before any access that reaches init.
     */
    public LazyList() {
        mContent = new ArrayList();
    }
    
    public LazyList(Iterator it, Transformer tr) {
        mTransformer = tr;
        mContent = new ArrayList();
        setFeeder(it);
    }
    
    /**
     * Nothing is read until the first call that runs init, which asks the initializer for the
     * iterator.
     */
    public LazyList(Initializer in, Transformer tr){
        mTransformer = tr;
        mInitializer = in;
        mContent = new ArrayList();
        mMaxIndex = -1;
        mSize = -1;
        mLoaded = false;
    }
    
    public ListIterator listIterator(int index) {
        init();
        return new LazyListIterator(index);
    }
    
    /**
     * Sets the size to zero and stops further pulling by marking the list loaded. It does this
     * without markAsLoaded, so the transformer and initializer stay set. super.clear then walks an
     * iterator that finds nothing, because mMaxIndex is -1 and the list is loaded.
     */
    public void clear(){
        mSize = 0;
        if(mLoaded) 
            mContent.clear();
        else{
            if (mFeeder == null) {
                mLoaded = true;
                return;
            }
            mFeeder = null; 
            mLoaded = true;
            mContent.clear();
        }
        mMaxIndex = -1;
        super.clear();
    }
    
    /**
     * init can install the feeder and, through postInit, a size; until a size is declared or the
     * feeder runs out, Integer.MAX_VALUE is returned.
     */
    public int size() {
        init();
        if(mSize < 0){
            return Integer.MAX_VALUE;
        }
        return mSize;
    }
    
    /**
     * Returns how much elements from iterator are local now.
     */
    public int loadedSize(){
        // With elements 0 to 4 pulled, mMaxIndex is 4 and this returns 5.
        return mMaxIndex+1;
    }
    
    public boolean isLoaded(){
        return mLoaded;
    }
    
    public boolean isInitialized(){
        // True once the list is loaded or at least one element has been pulled from a feeder.
        return mLoaded || ((mFeeder != null) && (mMaxIndex >= 0));
    }
    
    /**
     * Replaces the source and discards every loaded element and any declared size; the initializer
     * and transformer stay as they are.
     */
    public void setFeeder(Iterator it){
        mFeeder = it;
        mContent.clear();
        mMaxIndex = -1;
        mSize = -1;
        mLoaded = false;
    }
    
    public void setSize(int size){
        // A declared size caps iteration: next refuses index size or beyond even when the feeder
        // has more.
        mSize = size;
    }
    
    public void setTransformer(Transformer tr){
        mTransformer = tr;
    }
    
    public void setInitializer(Initializer in){
        mFeeder = null; 
        mInitializer = in;
        mLoaded = false;
    }
    
    /**
     * Builds an initializer that iterates parent and copies parent's size into this list on first
     * access.
     */
    public void setInitializer(final List parent){
        mFeeder = null; 
        mInitializer = new ChainedInitializer(parent);
        mLoaded = false;
    }
    
    public void injectInitializerData(Object obj){
        if(mInitializer != null){
            mInitializer.injectData(obj);
        }
    }
    
    private static class ChainedInitializer implements Initializer{
        
        private List mParent;
        
        public ChainedInitializer(List parent){
            mParent = parent;
        }
        
        public Iterator init() throws Exception {
            return mParent.iterator();
        }
        
        public void postInit(LazyList list) throws Exception {
            list.setSize(mParent.size());
        }

        public void injectData(Object obj) {
            //no op
        }
    } 
    
    /**
     * Pulls at most limit more elements. With three left and limit 5, it adds three, finds the
     * feeder empty on the fourth round, records the size as mMaxIndex+1 if it is unknown, and
     * marks the list loaded. With exactly five left, the list stays unloaded until a later hasNext
     * sees the end.
     */
    public void fetchNext(int limit){
        init();
        // Returns quietly when the list is already loaded, since the feeder is then null.
        if(mLoaded) return;
        for(int i = 0; i < limit; i++){
            if(mFeeder.hasNext()){
                Object obj = mFeeder.next();
                mMaxIndex++;
                obj = transform(obj);
                mContent.add(obj);
            }
            else{
                if(mSize < 0) mSize = mMaxIndex+1;
                markAsLoaded();
                return;
            }    
        }  
    }
    
    /**
     * This should be used only when need to have the entire vector
     * in memory. Also used from #toArray()
     * Use with Caution
     */
    public LazyList fetchAll(){
        // Pulls and transforms every remaining element, then fixes the size if none was declared
        // and releases the feeder.
        if(mLoaded) return this;
        init();
        while(mFeeder.hasNext()){
            Object obj = mFeeder.next();
            obj = transform(obj);
            mContent.add(obj);
            mMaxIndex++;
        }
        if(mSize < 0) mSize = mMaxIndex+1;
        markAsLoaded();
        return this;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractCollection#toArray()
     */
    public Object[] toArray() {
        // Loading first makes size() the real count, which super.toArray uses to size its array,
        // instead of Integer.MAX_VALUE.
        fetchAll();
        return super.toArray();
    }
    
    public Object[] toArray(Object[] a) {
        fetchAll();
        return super.toArray(a);
    }
    
    public boolean isEmpty() {
        // Asks the iterator rather than size(), so only the feeder's hasNext is consulted and no
        // element is pulled.
        return !iterator().hasNext();
    }
    
    /**
     * Any exception from the transformer surfaces as NoSuchElementException carrying its message.
     * The trace goes to Logger.out only when debugging is on, with CacheException printing its
     * full trace form.
     */
    private Object transform(Object obj){
        if(mTransformer != null){
            try{
                return mTransformer.transform(obj);
            } catch (CacheException e ){
                if(Logger.debugOn()){
                    e.printFullTrace(Logger.out);
                }
                throw new NoSuchElementException(e.getMessage());
            }catch (Exception e){
                if(Logger.debugOn()){
                    e.printStackTrace(Logger.out);
                }
                throw new NoSuchElementException(e.getMessage());
            }   
        }    
        return obj;
    }
    
    /**
     * Runs only when the list is neither loaded nor fed. postInit must come after setFeeder,
     * because setFeeder resets mSize to -1 and would wipe a size set by postInit. Failures become
     * NoSuchElementException, as in transform.
     */
    private void init(){
        if(!mLoaded && (mFeeder == null)){
            try{
                setFeeder(mInitializer.init());
                mInitializer.postInit(this);
            } catch (CacheException e ){
                if(Logger.debugOn()){
                    e.printFullTrace(Logger.out);
                }
                throw new NoSuchElementException(e.getMessage());
            } catch(Exception e){
                if(Logger.debugOn()){
                    e.printStackTrace(Logger.out);
                }
                throw new NoSuchElementException(e.getMessage());
            }
        }
    }
    
    /**
     * Dropping these references lets the source and helpers be collected; from then on every
     * operation works on mContent alone.
     */
    private void markAsLoaded(){
        mLoaded = true;
        mFeeder = null;
        mInitializer = null;
        mTransformer = null;
    }
    

    /**
     * Cursor over the shared list state: it reads mContent for indices already loaded and pulls
     * from the feeder only when it moves past mMaxIndex.
     */
    private class LazyListIterator implements ListIterator{
        
        private int mIdx;
        /** index of the element last returned by next or previous, for set and remove */
        private int mLast = -1;
        
        public LazyListIterator(int index){
            // mIdx is the index just before the cursor, so a new iterator starts one before the
            // index asked for.
            mIdx = index - 1;
        }
        
        /**
         * Past the loaded part, the answer comes from the feeder, and a negative answer records
         * the size and marks the list loaded. An unloaded list without a feeder is treated as
         * corrupted.
         */
        public boolean hasNext() {
            if(mIdx < mMaxIndex) return true;
            //here we insist that mIdx == mMaxIndex
            if(isLoaded()) return false;
            if(mFeeder != null){
                boolean has = mFeeder.hasNext();
                if(!has){  
                   if(mSize < 0) mSize = mMaxIndex+1;
                   markAsLoaded();
                }
                return has;
            }
            else {
                throw new Error("LazyList is corrupted.");
            }
        }
        
        public Object next() {
            if(mIdx < mMaxIndex){
                mLast = ++mIdx;
                if(mIdx < mContent.size())
                    return mContent.get(mIdx);
                else throw new Error("LazyList is corrupted.");
            }
            else{
                // A declared size stops iteration before the feeder is touched.
                if((mSize >= 0) && (mIdx + 1 >= mSize))
                    throw new NoSuchElementException("List Index Out of Range: " + (mIdx + 1) + " >= " + mSize);
                if(mFeeder != null){
                    Object obj = null;
                    // Pulls until the target index is loaded: an iterator created at index 5 with
                    // elements 0 and 1 loaded pulls elements 2 through 5 and returns element 5.
                    while(mMaxIndex <= mIdx){
                        obj = mFeeder.next();
                        obj = transform(obj);
                        mContent.add(obj);
                        mMaxIndex++;
                    }
                    mLast = ++mIdx;
                    return obj;
                }
                else {
                    throw new Error("LazyList is corrupted.");
                }
            }
        }
        
        public boolean hasPrevious() {
            return (mIdx >= 0)?true:false;
        }
        
        /**
         * Steps back only over loaded elements; everything before the cursor has already been
         * pulled.
         */
        public Object previous() {
            if(mIdx < 0) throw new NoSuchElementException();
            mLast = mIdx--;
            return mContent.get(mLast);
        }
        
        public int nextIndex() {
            return mIdx + 1;
        }
        
        public int previousIndex() {
            return mIdx;
        }
        
        public void remove() {
            fetchAll();//just in case...
            mContent.remove(mLast);//mind order of execution!!
            // Removing at or before the cursor shifts it back one. After next, mLast equals mIdx
            // and the cursor moves back; after previous, mLast is mIdx+1 and the cursor stays.
            if(mLast <= mIdx) mIdx--;
            if(mSize >= 0) mSize--;
            mMaxIndex--;
        }
        
        public void set(Object obj) {
            fetchAll();//just in case...
            mContent.set(mLast, obj);
        }
        
        /**
         * Inserts at the cursor and moves past the new element, so the following next returns the
         * element that was at the cursor.
         */
        public void add(Object obj) {
            fetchAll();//just in case...
            mContent.add(++mIdx, obj); 
            if(mSize >= 0) mSize++;
            mMaxIndex++;
        }
    }
    
    /**
     * Serialization writes the fully loaded ArrayList instead of this object, so a deserialized
     * copy is a plain ArrayList.
     */
    protected java.lang.Object writeReplace() throws ObjectStreamException {
        
        if (!isLoaded()) {
            fetchAll();
        }
        
        return mContent;
    }
}
