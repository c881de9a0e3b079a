package com.selberix.cache;

import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.SystemError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
 * Static helpers that move stream, text, byte and serialized content between caller values and
 * cache object properties.
 */
public class StreamAccessHelper {
  public static final int CHAR_STREAM_BUFFER_LEN = 8192;
  /**
   * Shared by every caller of the Reader-to-Writer copy; each use holds this array's monitor for
   * one read and its write.
   */
  public static final char[] CHAR_STREAM_BUFFER = new char[CHAR_STREAM_BUFFER_LEN];
  public static final int BYTE_STREAM_BUFFER_LEN = 8192;
  /**
   * Shared by every caller of the InputStream-to-OutputStream copy, under the same locking rule as
   * the char buffer.
   */
  public static final byte[] BYTE_STREAM_BUFFER = new byte[BYTE_STREAM_BUFFER_LEN];

  /*
   * Writes a value into a stream property given the value type (stream, text, bytes or Serializable).
   * Throw an error if unknown type is passed
   */
  public static void setStreamValue(AbstractCacheField field, Object value, CacheObject cacheObject) throws CacheException {
    try {
      // A null value writes nothing and leaves the property as it was.
      if (value == null) {
        return;
      }
      if (value instanceof Reader) {
        setReader(field, cacheObject, (Reader) value);
      } else if (value instanceof InputStream) {
        setBStream(field, cacheObject, (InputStream) value);
      } else if (value instanceof String) {
        Writer writer = field.getWriter(cacheObject);
        writer.write((String)value);
      } else if (value instanceof byte[]) {
        OutputStream stream = field.getBStream(cacheObject);
        stream.write((byte[])value);
      } else if (value instanceof char[]) {
        Writer writer = field.getWriter(cacheObject);
        writer.write((char[])value);
      } else if (value instanceof Serializable) {
        OutputStream stream = field.getBStream(cacheObject);
        // Closing the object stream below also closes the field's output stream.
        ObjectOutputStream oostream = new ObjectOutputStream(stream);
        oostream.writeObject(value);
        oostream.flush();
        oostream.close();
      } else {
        throw new CacheException("Do not know how to write to stream instance of " + value.getClass().getName());
      }
    } catch (java.io.IOException ioe) {
      // Every I/O failure is reported with the declaring class and property name.
      throw new CacheException(ioe, "Failed to read/write property " + field.getDeclaringCacheClass().getName() + "." + field.getName());
    }
  }

  /*
   * Sets content from Reader into CacheWriter.
   * No buffering or binary data handling is done.
   */
  private static void setReader(AbstractCacheField field, CacheObject object, Reader clReader) throws CacheException, IOException {
    Writer wr = field.getWriter(object);

    // Write through with buffered content
    while(true) {
      int bytesRead = 0;
      char[] arr = new char[CHAR_STREAM_BUFFER_LEN];
      bytesRead = clReader.read(arr);

      // A negative count means end of input. A zero count keeps the loop going.
      if (bytesRead < 0) {
        break;
      }

      wr.write(arr, 0, bytesRead);
    }
  }

  /*
   * Sets content from InputStream into CacheOutputStream.
   * No buffering or binary data handling is done.
   */
  private static void setBStream(AbstractCacheField field, CacheObject object, InputStream stream) throws CacheException, IOException {
    OutputStream output = field.getBStream(object);

    // Write through with buffered content
    while (true) {
      byte[] arr = new byte[BYTE_STREAM_BUFFER_LEN];
      int bytesRead = stream.read(arr);

      if (bytesRead < 0) {
        break;
      }

      output.write(arr,0,bytesRead);
    }
  }

  /*
   * Copies data from a stream to a target.
   * CharacterStream and BinaryStream sources are wrapped in a reader / input stream.
   * Target can be a stream, or a Class<T> to get the content as that type.
   * Text conversions use the platform default encoding.
   */
  public static Object copyStream(Object stream, Object target) throws CacheException, IOException, ClassNotFoundException {

    // Cache stream handles are wrapped first, so the branches below only deal with InputStream or
    // Reader.
    if (stream instanceof CharacterStream) {
      stream = new CacheReader((CharacterStream)stream);
    } else if (stream instanceof BinaryStream) {
      stream = new CacheInputStream((BinaryStream)stream);
    }

    if (stream instanceof InputStream) {
      if (target instanceof OutputStream) {
        readStreamToAnotherStream((InputStream)stream, (OutputStream)target);
        //Return null since streams are always operated by reference
        return null;
      } else if (target instanceof Class) {
      	Class clazz = (Class) target;
        InputStream inputStream = (InputStream)stream;

        // isAssignableFrom also matches Object, Serializable and Cloneable, so asking for any of
        // them returns the raw byte array, not a deserialized object.
        if (clazz.isAssignableFrom(byte[].class)) {
          return readStreamToByteArray(inputStream);
        } else if (clazz.isAssignableFrom(String.class)) {
          byte[] data = readStreamToByteArray(inputStream);
          //Uses the platform default encoding
          return new String(data);
        } else {
          //Any other class: read a serialized Java object
          ObjectInputStream stremFake = new ObjectInputStream(new BufferedInputStream(inputStream));
          Object returnedObject = stremFake.readObject();
          // Closing also closes the wrapped input stream.
          stremFake.close();
          return returnedObject;
        }
      } else {
        throw new SystemError("Unknown type: " + target.getClass().getName());
      }
    } else if (stream instanceof Reader) {
      if (target instanceof Writer) {
        readStreamToAnotherStream((Reader)stream, (Writer)target);
        //Return null since streams are always operated by reference
        return null;
      } else if (target instanceof Class) {
      	Class clazz = (Class) target;
      	Reader reader = (Reader)stream;

        //The length is not known upfront, so the reader is drained into a String
        String data = readStreamToCharArray(reader);

        // Object, Serializable and Cloneable match here first and get bytes. CharSequence falls
        // through to the String branch.
        if (clazz.isAssignableFrom(byte[].class)) {
          return data.getBytes(); //Use system encoding
        } else if (clazz.isAssignableFrom(char[].class)) {
          return data.toCharArray();
        } else if (clazz.isAssignableFrom(String.class)) {
          return data;
        } else {
          throw new CacheException("Do not know how to set stream.");
        }
      }  else {
        throw new SystemError("Unknown type: " + target.getClass().getName());
      }
    } else {
      throw new SystemError("Unknown type: " + stream.getClass().getName());
    }
  }

  /*
   * Reads data from InputStream and stores it inside bytearray.
   * Does not provide any buffering nor encoding. The stream is
   * read until its end.
   *
   * Throws Exceptions if stream can not be read.
   */
  public static byte[] readStreamToByteArray(InputStream stream) throws CacheException {
    try {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[BYTE_STREAM_BUFFER_LEN];
      int actuallyRead;

      //Read until the end of the stream has been reached
      while ((actuallyRead = stream.read(buffer)) >= 0) {
        result.write(buffer, 0, actuallyRead);
      }

      return result.toByteArray();
    } catch (IOException ioe) {
      throw new CacheException(ioe, "Failed to read stream.");
    }
  }

  /*
   * Reads data from Reader and stores it as a String.
   *
   * Throws Exceptions if stream can not be read.
   */
  public static String readStreamToCharArray(Reader stream) throws CacheException {
    try {
      StringBuffer result = new StringBuffer();

      while(true) {

        int bytesRead = 0;
        char[] arr = new char[CHAR_STREAM_BUFFER_LEN];
        bytesRead = stream.read(arr);

        if (bytesRead < 0) {
          break;
        }

        result.append(arr,0,bytesRead);
      }

      return result.toString();
    } catch (IOException ioe) {
      throw new CacheException(ioe, "Failed to read stream.");
    }
  }

  /*
   * Copies from one stream into target stream.
   *
   * Throws Exceptions if source / target stream can not be read / wrote.
   */
  public static void readStreamToAnotherStream(InputStream source, OutputStream target) throws CacheException {
    try {
      while (true) {
        // The lock covers one chunk at a time, so concurrent copies take turns per chunk and never
        // see each other's buffer contents mid-chunk.
        synchronized (BYTE_STREAM_BUFFER) {
          int bytesRead = source.read(BYTE_STREAM_BUFFER);

          if (bytesRead < 0) {
            break;
          }

          target.write(BYTE_STREAM_BUFFER,0,bytesRead);
        }
      }
    } catch (IOException ioe) {
      throw new CacheException(ioe, "Failed to read stream.");
    }
  }

  /*
   * Copies from one stream into target stream.
   *
   * Throws Exceptions if source / target stream can not be read / wrote.
   */
  public static void readStreamToAnotherStream(Reader source, Writer target) throws CacheException {
    try {
      while(true) {
        synchronized (CHAR_STREAM_BUFFER) {
          int bytesRead = 0;
          bytesRead = source.read(CHAR_STREAM_BUFFER);
  
          if (bytesRead < 0) {
            break;
          }
  
          target.write(CHAR_STREAM_BUFFER,0,bytesRead);
        }
      }
    } catch (IOException ioe) {
      throw new CacheException(ioe, "Failed to read stream.");
    }
  }
}
