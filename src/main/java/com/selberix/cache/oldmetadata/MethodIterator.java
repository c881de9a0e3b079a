/*
 * Turns a server-supplied byte list describing a class's methods into JBindCacheMethod objects,
 * one per call to next. The constructor decodes the bytes into a list, reads and checks the
 * leading status item, and wraps any failure in InvalidClassException. After that, hasNext and
 * next walk one shared cursor over the list, so each method record must be read completely and in
 * order.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Internal class used for iterating over the methods of a class.
 */
class MethodIterator implements Iterator
{
   private final JBindDatabase mDB;
   private final CacheClass mClass;
   private final Object mSysList;   
   private boolean hasServerOnlyField=false;
   
   /**
    * Creates a new MethodIterator from the server data, and creates
    * the method objects when next is called. Thus,
    * the <code>MethodIterator.next</code> method returns a
    * JBindCacheMethod.
    */
   MethodIterator(JBindDatabase aDB, CacheClass aClass, byte[] aMethods) throws InvalidClassException, CacheServerException
   {
     // Reflection version 3 or higher adds a server-only flag to each method record, and next must
     // read it or every later field shifts.
     hasServerOnlyField = aDB.getReflectionVersion() >= 3;
      mDB = aDB;
      mClass = aClass;
      try {
	mSysList = SysListProxy.createSysList(aMethods, false, new ConnectionInfo());
	// The first item is a status; reading it here leaves the cursor at the first method record.
	Object sysstatus = SysListProxy.getWrappedItem(mSysList);
	Dataholder status  = new Dataholder(Dataholder.ITEM, sysstatus);
	try {
	  mDB.parseStatus(status);
	} catch (CacheException e) {
	  String msg = e.getMessage();
	  int code  = e.getCode();
	  
	  String n = mClass.getName();
	  
	  throw new InvalidClassException(
					  mDB,
					  n,
					  "Failed to get methods of the class " + n + ". Error message " + msg, code, e);
	}
      }
      catch (SQLException x) {
	String msg = x.getMessage();
	int code  = x.getErrorCode();
	
	String n = mClass.getName();
	
	throw new InvalidClassException(
					mDB,
					n,
					"Failed to get methods of the class " + n + ". Error message " + msg, code, x);
      }
      
   }
   
   public boolean hasNext()
   {
      // True while unread items remain, so a partly consumed record would be taken as another
      // method.
      return !SysListProxy.atEnd(mSysList);
   }
   
   public Object next()
   {
      try
      {  
	// Each record reads as class-method flag, name, return type, private flag, optional
	// server-only flag, signature, argument count; the list is then passed on with its cursor
	// after the argument count.
	boolean classMethod = SysListProxy.getBoolean(mSysList);
	String name = SysListProxy.getString(mSysList);
	String rettype = SysListProxy.getString(mSysList);
	boolean isServerOnly = false;
	boolean isPrivate = SysListProxy.getBoolean(mSysList);
	if(hasServerOnlyField) isServerOnly = SysListProxy.getBoolean(mSysList);
	String signature = SysListProxy.getString(mSysList);
	int numargs =  SysListProxy.getInteger(mSysList);
	JBindCacheMethod result;
result = new JBindCacheMethod(mDB, mClass, name, rettype, signature, numargs, mSysList);	
	
	if (classMethod) result.setModifier(CacheModifier.STATIC);
	if (isPrivate) result.setModifier(16);
	if (isServerOnly) result.setModifier(CacheModifier.SERVER_ONLY);
	
	return result;
      }
      catch (SQLException x)
      {
	// Iterator.next declares no checked exceptions, so decoding failures are rethrown unchecked
	// with the original message.
	throw new NoSuchElementException(x.getMessage());
      }
   }
   
   public void remove()
   {
      throw new UnsupportedOperationException();
   }
}
