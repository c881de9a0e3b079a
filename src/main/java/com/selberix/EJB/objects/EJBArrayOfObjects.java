package com.selberix.EJB.objects;

import com.selberix.classes.ArrayOfObjects;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;

/**
 * Map whose values are CacheGeneratedEJBObjects locally and ObjectHandles on the server side;
 * serialLoad and serialStore convert between the two. Reads such as get come from AbstractMap and
 * scan entrySet.
 */
public class EJBArrayOfObjects extends AbstractMap implements Serializable,CacheSerial
{
    /**
     * Keys map to CacheGeneratedEJBObjects.
     */
    private HashMap map = null;

    /**
     * trace is a constant 1, so logerror and logtrace always write.
     */
    private final int trace = 1;
    private final String logfilename = "cejb.log";

    public EJBArrayOfObjects() 
    {
        map = new HashMap();
    }

    /**
     * Replaces the local map instead of merging, so local entries the server lacks are dropped.
     * The argument must be an AbstractMap whose values are ObjectHandles; keys are kept as is.
     */
    public void serialLoad( EJBDB database,
                            Object object )
        throws EJBException 
    {
        /* build a new hashMap... */
        map = new HashMap();
		Iterator it = ((AbstractMap)object).entrySet().iterator();
        while (it.hasNext())
        {
            CacheGeneratedEJBObject _ejb = null;
			
			/* get a persistent instance from the handle */
			Map.Entry entry = (Map.Entry)it.next();
			ObjectHandle _h = (ObjectHandle)entry.getValue();

	        /* create the ejb from it */
	        _ejb = EJBFactory.getNewEJBObject( database, _h );

			/* now stuff this instance into the new map */
			map.put( entry.getKey(), _ejb );
        }
    }
    
    /**
     * Clearing the server map first means keys removed locally disappear there too; every local
     * value must be a CacheGeneratedEJBObject or the cast fails.
     */
    public void serialStore( EJBDB database,
                             Object object )
        throws EJBException 
    {
        /* clear the server-side map */
		((AbstractMap)object).clear();

        /* copy from local map... */
		Iterator it = map.entrySet().iterator();
        while (it.hasNext())
        {
            CacheGeneratedEJBObject _ejb = null; 
			ObjectHandle _h = null;

			/* get a persistent instance from the local hashtable */
			Map.Entry entry = (Map.Entry)it.next();
			_ejb = (CacheGeneratedEJBObject)entry.getValue();

            /* create the object handle from the ejb */
            _h = EJBFactory.getNewObjectHandle( database, _ejb );

			/* now stuff this handle instance into the new map */
			((AbstractMap)object).put( entry.getKey(), _h );
        }
    }

    /**
     * Returns the set of entries.
     */
    public Set entrySet() 
    {
        return map.entrySet();
    }

    public Object put( Object key, Object value ) 
    {
        return map.put( key, value );
    }

    public Object remove( Object key ) 
    { 
        return map.remove( key );
    }
    
    public void logerror( String s )
    {
        if ( trace > 0 ) log( s );
    }

    public void logtrace( String s )
    {
        if ( trace > 0 ) log( s );
    }

    public void log( String s )
    {
        if ( logfilename == null ) return;
        try
        {
            // The log file is opened in append mode on every call and closed right away; write
            // failures are silently ignored.
            FileWriter fw = new FileWriter( logfilename, true );
            fw.write(s+"\n");  fw.flush(); fw.close();
        }
        catch ( IOException ioe ) {}
    }

    public String _getCacheClass() { return "%Library.ArrayOfObjects"; }

    public ObjectHandle _newCacheObject( EJBDB database ) throws CacheException
    {
        return new ArrayOfObjects( database.db );
    }    
}
