package com.selberix.cache.jni;

import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;

import java.io.Serializable;

/** Exception wrapper to help communicate native Cache error messages to the user
 */
public class CallinException
   extends CacheException
   implements Serializable
{



   /**
    * Translates a native error code into text. If the translation itself fails, a fallback message
    * naming the code is used, so constructing the exception does not fail on it.
    */
   private static String getText(int ThisError)
   {
      String ThisString;
      try {
         ThisString=CacheJNI.ErrorMessage(ThisError);
      } catch (CallinException e) {
         ThisString=new String("Exception translating error code #" + Integer.toString(ThisError));
      }
      return ThisString;
   }


   /**
    *Constructor
    * @param ThisError Cache error code
    */
   public CallinException(int ThisError)
   {
      super("Java->Cache Callin Error: " + getText(ThisError),ThisError);
      // The trace is printed when the exception is created, even if it is later caught.
      if(Logger.getDebugReferenceCountLevel()>0) printStackTrace(Logger.out);

   }

      /**
       *Constructor
       * @param Message Message to prefix the error text with
       * @param ThisError Cache error code
       */
   public CallinException(String Message, int ThisError)
   {
      // The caller's message and the translated text are joined with one space.
      super(Message + " " + getText(ThisError),ThisError);
      if(Logger.getDebugReferenceCountLevel()>0) printStackTrace(Logger.out);

   }
}
