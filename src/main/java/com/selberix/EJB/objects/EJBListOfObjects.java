package com.selberix.EJB.objects;

import com.selberix.EJB.util.Log;
import com.selberix.classes.ListOfObjects;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.EJBException;

/**
 * List backed by an ArrayList. Most of the operations are
 * simple wrappers around similarly named methods in ArrayList.
 */
public class EJBListOfObjects extends AbstractList implements Serializable,CacheSerial
{
	/** 
	 * Values are CacheGeneratedEJBObjects.
	 */
	private ArrayList list = null;

    /**
     * No-arg constructor.
     */
    public EJBListOfObjects() 
    {    
        list = new ArrayList();
    }

	/**
	 * Rebuilds the local list in the server's order and drops any existing local entries. The
	 * argument must be an AbstractList of ObjectHandles; each becomes a new EJB object with no
	 * initial state.
	 */
	public void serialLoad( EJBDB database,
                            Object object )
        throws EJBException 
    {        
		// build a new local list...
		list = new ArrayList();

	    // iterate and store into the local array...
		Iterator it = ((AbstractList)object).iterator();
        for ( int count = 0; it.hasNext(); count++ )
        {
            // get the persistent instance and a ref to the ejb..
            CacheGeneratedEJBObject _ejb = null;
			ObjectHandle _h = null;
			try {
				 _h = (ObjectHandle)it.next();
				fakeout();
			}
			catch ( CacheCollectionException cce )
			{
                // A CacheCollectionException from reading the server list is logged with its full
                // trace, then rethrown as an EJBException whose message carries both the message
                // and that trace.
                StringWriter swr = new StringWriter();
                cce.printFullTrace( swr );
                Log.logerror("CacheCollectionException, printFullTrace:"+swr.toString());
                Log.logerror("CacheCollectionException"+cce.getMessage());
                
                throw new EJBException(cce.getMessage()+":"+swr.toString());
			}
			
			/* create the ejb from it; with no initial state */
			_ejb = EJBFactory.getNewEJBObject( database, _h, null );			

			/* now stuff this instance into the local list */
			list.add( _ejb );
        }
 	}
    
    /**
     * Clears the server list before refilling it, so it ends with exactly the local elements in
     * local order. Every element must be a CacheGeneratedEJBObject or the cast fails.
     */
    public void serialStore( EJBDB database,
                             Object object )
        throws EJBException 
    {
        CacheGeneratedEJBObject _ejb = null; 
        ObjectHandle _h = null;

	    // clear the server's copy first...				
		((AbstractList)object).clear();

	    // iterate through the local list
		Iterator it = list.iterator();
		while (it.hasNext())    
	    {
	        // get the ejb from the local list
            _ejb = (CacheGeneratedEJBObject)it.next();

		    // create the object handle from the ejb
		    _h = EJBFactory.getNewObjectHandle( database, _ejb );

		    // now stuff this handle into the persistent list
		    ((AbstractList)object).add( _h );
		}
	}
	
	//
	// Implementation of abstract methods
	//
	
	/** Returns the element at the specified position in this list. */
    public Object get( int index ) 
    {
        // These overrides of get, set, both adds, remove and size make the list modifiable;
        // AbstractList builds iterator, contains and the rest on top of them.
        return list.get( index );
    }

    /** Replaces the element at the specified position in this list with the specified element. */
    public Object set( int index, Object element )
    {
        return list.set( index, element );
    }

    /** Appends the specified element to the end of this list. */
    public boolean add( Object o )
    {
        return list.add( o );
    }
	
    /** Inserts the specified element at the specified position in this list. */
    public void add( int index, Object element )
    {
        list.add( index, element );
    }
	
    /** Removes the element at the specified position in this list. */
    public Object remove( int index )
    {
        return list.remove( index );
    }

    /** Returns the number of elements in this list. */
    public int size() 
    {
        return list.size();
    }
    
    public String _getCacheClass() { return "%Library.ListOfObjects"; }

    public ObjectHandle _newCacheObject( EJBDB database ) throws CacheException
    {
		return new ListOfObjects( database.db );
    }    

    /**
     * Declares CacheCollectionException so that the catch block in
     * serialLoad() compiles.
     * @throws CacheCollectionException
     */
    private void fakeout() throws CacheCollectionException
    {
        return;
    }
}
