/*
 * Yields the elements of an object array in index order through the Iterator interface; reading
 * past the end throws NoSuchElementException, and remove is unsupported.
 */
package com.selberix.cache.oldmetadata;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * simple iterator to iterate through array
 */
 class ArrayIterator implements Iterator {
    Object[] mArr;
    int cur;

    public ArrayIterator( Object[] arr ){
        mArr = arr;
        cur = 0;
    }
    public boolean hasNext(){
        // cur is the index of the next element to return, so an empty array reports no elements at
        // once.
        return cur < mArr.length;
    }
    public Object next(){
        if( hasNext() )
            return mArr[cur++];
        else
            throw new NoSuchElementException();
    }
    public void remove(){throw new UnsupportedOperationException();}
}
