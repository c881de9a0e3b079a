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
 * LazyList is an {@link java.util.AbstractSequentialList AbstractSequentialList}
 * wrapper around {@link java.util.Iterator Iterator} that allows for
 * lazy interior initialization of the underlying {@link java.util.List List}.
 * Most often it is paired with the {@link #fetchAll()} and
 * {@link #fetchNext(int)} methods to provide bulk data retrieval and
 * pre-fetching. The features provided by the <tt>fetchAll()</tt>
 * and <tt>fetchNext(int)</tt> methods are implementation specific and
 * are not a part of the <tt>java.util.List</tt> spec.
 */
public class LazyList extends AbstractSequentialList implements Serializable {
  private Iterator mFeeder;
  /**
   * A value of -1 means the length is not known yet; it is recorded when the feeder runs out, or
   * set by setSize or postInit.
   */
  private int mSize = -1;
  /**
   * This is the index of the last cached element, -1 when nothing is cached, so loadedSize() is
   * mMaxIndex + 1.
   */
  private int mMaxIndex;
  private ArrayList mContent;
  private boolean mLoaded;
  private Transformer mTransformer;
  private Initializer mInitializer;
  /**
   * An Initializer interface allows for user
   * defined Iterator initialization logic.
   *
   * @see LazyList#LazyList(LazyList.Initializer, LazyList.Transformer)
   * @see LazyList#setInitializer(LazyList.Initializer)
   */
  public interface Initializer {
    /**
     * This method is called once to initialize LazyList Feeder.
     * This is the <I>preferred</I> method to set the <tt>feeder</tt> Iterator.
     * The method is supposed to return an Iterator that will feed entries
     * for the LazyList. Feeder pattern is used to decouple initialization of
     * the LazyList underlying data structure from the actual instantiation of the
     * objects that constitute the LazyList: if Initializer is not provided the data
     * structure must be <em>fully</em> initialized and composing objects must
     * <em>fully</em> exist before they are put into the LazyList object.
     */
    Iterator init() throws Exception;
    /**
     * This method is called once right after <tt>init()</tt>
     * has supplied the feeder Iterator.
     */
    void postInit(LazyList lazyList) throws Exception;

    /**
     * Sets supporting data for this initializer.
     */
    void injectData(Object data);
  }
  /**
   * A Transformer interface allows for user defined object
   * instantiation logic. If LazyList contains objects that
   * require additional initialization prior to being used
   * with LazyList - a Transformer can be provided that
   * adds this functionality.
   *
   * @see LazyList#LazyList(java.util.Iterator, LazyList.Transformer)
   * @see LazyList#setTransformer(LazyList.Transformer)
   */
  public interface Transformer {
    /**
     * This method is called once for each object fed from
     * the <tt>feeder</tt> Iterator. The method
     * can return an object of a different type than
     * the original object. In this case composing classes must
     * take care to cast LazyList elements correctly.
     * The <tt>transform()</tt> call is made only when
     * element is actually <em>pulled</em> from the LazyList.
     * Or has been prefetched <em>explicitly</em> by
     * LazyList#fetchNext(int) or LazyList#fetchAll()
     * methods. Most often the output of the <tt>transform()</tt>
     * call is cached inside the LazyList and returned if
     * the LazyList is <em>walked</em> more than once. 
     */
    Object transform(Object o) throws Exception;
  }
  /**
   * Construct an empty LazyList with no state assigned.
   */
  public LazyList() {
    mContent = new ArrayList();
  }
  /**
   * Construct LazyList with <tt>feeder</tt> Iterator.
   *
   * @param feeder This Iterator is used to feed LazyList elements.
   * @param transformer If not null, this Transformer is used to transform
   * LazyList elements prior to returning them to the client.
   */
  public LazyList(Iterator feeder, Transformer transformer) {
    mTransformer = transformer;
    mContent = new ArrayList();
    setFeeder(feeder);
  }
  /**
   * Construct LazyList with an Initializer defining initialization logic
   * for the feeder Iterator.
   *
   * @param initializer This object will used to initialize LazyList at runtime.
   * @param transformer If not null, this Transformer is used to transform
   * LazyList elements prior to returning them to the client. 
   */
  public LazyList(Initializer initializer, Transformer transformer) {
    mTransformer = transformer;
    mInitializer = initializer;
    mContent = new ArrayList();
    mMaxIndex = -1;
    mSize = -1;
    mLoaded = false;
  }
  /**{@inheritDoc}*/
  public ListIterator listIterator(int index) {
    init();
    return new LazyListIterator(index);
  }
  /**{@inheritDoc}*/
  public void clear() {
    mSize = 0;
    // Dropping the feeder and marking the list loaded stops init() and the iterator from pulling
    // anything further, so the list stays empty.
    if (!mLoaded) {
      if (mFeeder == null) {
        mLoaded = true;
        return;
      } else {
        mFeeder = null;
        mLoaded = true;
      }
    }
    mContent.clear();
    mMaxIndex = -1;
    super.clear();
  }
  /**{@inheritDoc}*/
  public int size() {
    init();
    if (mSize < 0) {
      //as of now there is no way to get the actual
      //size of the LazyList unless the LazyList has
      //been walked and the actual size of the List
      //recorded.
      return Integer.MAX_VALUE;
    }
    return mSize;
  }
  /**
   * Returns the size of the currently loaded content in LazyList.
   */
  public int loadedSize() {
    return mMaxIndex + 1;
  }
  /**
   * Returns <tt>true</tt> if LazyList has been fully initialized.
   */
  public boolean isLoaded() {
    return mLoaded;
  }
  /**
   * Returns <tt>true</tt> if LazyList has been initialized.
   */
  public boolean isInitialized() {
    // This is also true once at least one element has been cached from a feeder.
    return mLoaded || (mFeeder != null && mMaxIndex >= 0);
  }
  /**
   * Sets Iterator <tt>feeder</tt> for LazyList.
   */
  public void setFeeder(Iterator feeder) {
    mFeeder = feeder;
    mContent.clear();
    mMaxIndex = -1;
    mSize = -1;
    mLoaded = false;
  }
  /**
   * This is a convenience method. This method
   * sets the <tt>size</tt> of LazyList in case
   * such a <tt>size</tt> is known and inexpensive
   * to find out via a separate call. 
   */
  public void setSize(int size) {
    mSize = size;
  }
  /**
   * Sets a Transformer object for LazyList.
   *
   * @see LazyList.Transformer
   */
  public void setTransformer(Transformer transformer) {
    mTransformer = transformer;
  }
  /**
   * Sets an Initializer object for LazyList.
   * Once set, on the next initialization call
   * the class is invoked to establish a <tt>feeder</tt>
   * Iterator for this LazyList.
   *
   * @see LazyList.Initializer
   */
  public void setInitializer(Initializer initializer) {
    // Only the feeder is dropped here; the cache is reset when init() calls setFeeder on the next
    // access.
    mFeeder = null;
    mInitializer = initializer;
    mLoaded = false;
  }
  /**
   * Use a given <tt>parentList</tt> to initialize LazyList.
   * This method is a convenience method which initializes
   * LazyList with <tt>parent</tt> List <tt>iterator()</tt>.
   */
  public void setInitializer(final List parentList) {
    mFeeder = null;
    mInitializer = new ChainedInitializer(parentList);
    mLoaded = false;
  }
  /**
   * Passes initialization data to the attached
   * {@link com.selberix.cache.LazyList.Initializer} object, if any.
   * The exact format and meaning of the <tt>data</tt>
   * parameter is implementation specific.
   *
   * @param data Contains initialization data for the
   * attached initializer. 
   */
  public void injectInitializerData(Object data) {
    if (mInitializer != null) {
      mInitializer.injectData(data);
    }
  }
  /**
   * Fetch <tt>count</tt> records from <tt>feeder</tt>
   * Iterator without pulling them from LazyList.
   * This is accomplished by calling <tt>feeder.next()</tt>
   * and caching the returned object internally inside
   * LazyList. It is expected that a call is made to
   * the LazyList <tt>get()</tt> method at a later time.
   *
   * @param count number of objects to prefetch.
   */
  public void fetchNext(int count) {
    if (mLoaded) {
      return;
    }
    init();
    for (int i = 0; i < count; i ++) {
      if (mFeeder.hasNext()) {
        //notice that even if Transformer is present
        //we can raise an exception here. This might
        //become a problem.
        Object item = mFeeder.next();
        mMaxIndex ++;
        item = transform(item);
        mContent.add(item);
      } else {
        // If the feeder runs out before count items are read, the number actually cached becomes
        // the size.
        if (mSize < 0) {
          mSize = mMaxIndex + 1;
        }
        markAsLoaded();
        return;
      }
    }
  }
  /**
   * Fetch the entire Iterator content into LazyList. This method
   * has a direct impact on the performance of the LazyList class
   * and involves creation/transformation and storing in memory
   * of all LazyList elements.
   */
  public LazyList fetchAll() {
    if (mLoaded) {
      return this;
    }
    init();
    while (mFeeder.hasNext()) {
      Object item = transform(mFeeder.next());
      mContent.add(item);
      mMaxIndex ++;
    }
    // A size already given through setSize or postInit is kept rather than replaced by the counted
    // one.
    if (mSize < 0) {
      mSize = mMaxIndex + 1;
    }
    markAsLoaded();
    return this;
  }
  /**{@inheritDoc}*/
  public Object[] toArray() {
    // Filling the cache first matters because AbstractCollection sizes the result array from
    // size(), which would otherwise be Integer.MAX_VALUE while the length is unknown.
    fetchAll();
    return super.toArray();
  }
  /**{@inheritDoc}*/
  public Object[] toArray(Object[] a) {
    fetchAll();
    return super.toArray(a);
  }
  /**{@inheritDoc}*/
  public boolean isEmpty() {
    // Checking hasNext avoids size(), which reports Integer.MAX_VALUE until the list has been
    // walked, and it calls no transform.
    return !iterator().hasNext();
  }
  //all Transformer transform()
  //calls take place using this wrapper.
  private Object transform(Object item) {
    if (mTransformer != null) {
      try {
        return mTransformer.transform(item);
      } catch (CacheException ce) {
        if (Logger.debugOn()) {
          ce.printFullTrace(Logger.out);
        }
        throw new NoSuchElementException(ce.getMessage());
      } catch (Exception e) {
        if (Logger.debugOn()) {
          e.printStackTrace(Logger.out);
        }
        throw new NoSuchElementException(e.getMessage());
      }
    }
    return item;
  }
  /*
   * Initialize Feeder if attached Initializer is not null
   */
  private void init() {
    if (!mLoaded && mFeeder == null) {
      try {
        // This requires an Initializer whenever no feeder is set. A checked exception from either
        // call leaves as a NoSuchElementException carrying only the message.
        setFeeder(mInitializer.init());
        // postInit must run after setFeeder, because setFeeder resets mSize to -1 and would wipe
        // out any size postInit sets, such as the parent size from ChainedInitializer.
        mInitializer.postInit(this);
      } catch (CacheException ce) {
        if (Logger.debugOn()) {
          ce.printFullTrace(Logger.out);
        }
        throw new NoSuchElementException(ce.getMessage());
      } catch (Exception e) {
        if (Logger.debugOn()) {
          e.printStackTrace(Logger.out);
        }
        throw new NoSuchElementException(e.getMessage());
      }
    }
  }
  /*
   * Marks the List as fully loaded and drops
   * the feeder, initializer and transformer.
   */
  private void markAsLoaded() {
    // Once every element is cached, these references are no longer used, and dropping them lets
    // them be collected.
    mLoaded = true;
    mFeeder = null;
    mInitializer = null;
    mTransformer = null;
  }

  /**
   * {@inheritDoc}
   */
  protected Object writeReplace() throws ObjectStreamException {
    if (!isLoaded()) {
      fetchAll();
    }
    // This serializes as a plain ArrayList of the already transformed elements, so the feeder,
    // initializer and transformer never need to be serializable, and the reader gets an ArrayList
    // back.
    return mContent;
  }

  private class LazyListIterator implements ListIterator {
    private int mIdx;
    public LazyListIterator(int i) {
      mIdx = i - 1;
    }
    public boolean hasNext() {
      if (mIdx < mMaxIndex) {
        return true;
      }
      if (isLoaded()) {
        return false;
      }
      // A list that is not loaded must hold a feeder once init() has run; reaching this point
      // without one means the state is inconsistent.
      if (mFeeder == null) throw new Error("LazyList is corrupted.");
      boolean has = mFeeder.hasNext();
      if (!has) {
        if (mSize < 0) {
          mSize = mMaxIndex + 1;
        }
        markAsLoaded();
      }
      return has;
    }
    public Object next() {
      if (mIdx < mMaxIndex) {
        mIdx ++;
        if (mIdx >= mContent.size()) {
          throw new Error("LazyList is corrupted.");
        }
        return mContent.get(mIdx);
      } else if (mSize < 0 || mIdx < mSize) {
        if (mFeeder == null) throw new Error("LazyList is corrupted.");
        Object item = null;
        // This loop fills any gap between the cache and the cursor. For example, listIterator(5)
        // with two elements cached gives mIdx 4 and mMaxIndex 1, so it pulls four items (indices 2
        // to 5) and returns the one at index 5. If the feeder runs dry inside the gap, its own
        // next() throws.
        while (mMaxIndex <= mIdx) {
          item = transform(mFeeder.next());
          mContent.add(item);
          mMaxIndex ++;
        }
        mIdx ++;
        return item;
      }
      throw new NoSuchElementException("List Index Out of Range: " + mIdx + " >= " + mSize);
    }
    public boolean hasPrevious() {
      return mIdx >= 0;
    }
    public Object previous() {
      if (mIdx < 0) {
        throw new NoSuchElementException();
      }
      // Everything before mIdx is already cached, so stepping back never touches the feeder.
      return mContent.get(mIdx --);
    }
    public int nextIndex() {
      return mIdx + 1;
    }
    public int previousIndex() {
      return mIdx;
    }
    public void remove() {
      // Editing through the iterator loads everything first, so index edits on mContent stay
      // aligned with mMaxIndex; mIdx is the index of the last element returned.
      fetchAll();
      mContent.remove(mIdx);
      if (mSize >= 0) {
        mSize --;
      }
      mMaxIndex --;
      mIdx --;
    }
    public void set(Object o) {
      fetchAll();
      mContent.set(mIdx, o);
    }
    public void add(Object o) {
      fetchAll();
      // The element is inserted after the last one returned, and the cursor moves past it, so
      // next() yields the element that followed.
      mContent.add(mIdx + 1, o);
      if (mSize >= 0) {
        mSize ++;
      }
      mMaxIndex ++;
      mIdx ++;
    }
  }

  private static class ChainedInitializer implements Initializer {
    private List mParent;

    public ChainedInitializer(List parent) {
      mParent = parent;
    }

    public Iterator init() throws Exception {
      return mParent.iterator();
    }

    public void postInit(LazyList lazyList) throws Exception {
      // The parent's size is copied so size() is known before the list is walked.
      lazyList.setSize(mParent.size());
    }

    public void injectData(Object data) {
    }
  }

}
