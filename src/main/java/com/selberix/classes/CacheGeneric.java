package com.selberix.classes;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Binds a projection class to the slots of its server class. A projection keeps the slot of
 * property P in its static int fields ii_P, jj_P and kk_P (those it declares); they are set from
 * the server class's fields, a final one is only compared. A slot field for a property the
 * server class does not have, or a final one that differs, is an error.
 */
public class CacheGeneric {

    private CacheGeneric() {
    }

    public static void checkFieldsLimited(SysDatabase db, String cacheClassName, Class javaClass)
            throws CacheException, IllegalAccessException {
        bind(javaClass, db.getCacheClass(cacheClassName).getFields(), cacheClassName);
    }

    /** The same for a metadata class, whose fields come from the server's meta-metadata. */
    public static void checkMetadataFields(CacheClass cls) throws CacheException, IllegalAccessException {
        bind(cls.getJavaClass(), cls.getFields(), cls.getName());
    }

    private static void bind(Class javaClass, CacheField[] fields, String cacheClassName)
            throws CacheException, IllegalAccessException {
        // Only fields the class itself declares are bound; slot fields of a superclass are not.
        Field[] declared = javaClass.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            Field f = declared[i];
            String name = f.getName();
            // A slot field is a static int named ii_, jj_ or kk_ plus at least one character;
            // every other field is skipped. Field names hold no spaces, so the indexOf test only
            // matches those three prefixes.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || name.length() < 4
                    || name.charAt(2) != '_' || "ii jj kk".indexOf(name.substring(0, 2)) < 0)
                continue;
            // The property name is the text after the prefix: ii_supers names supers.
            CacheField cf = find(fields, name.substring(3));
            if (cf == null)
                throw new CacheException("Class " + cacheClassName + " has no property " + name.substring(3)
                        + " for " + javaClass.getName() + "." + name);
            // The prefix picks which of the server field's three slots is used.
            int slot = name.startsWith("ii") ? cf.getII() : name.startsWith("jj") ? cf.getJJ() : cf.getKK();
            // Slot fields may be private, so access is opened before they are read or written.
            f.setAccessible(true);
            // A final field is never set, only checked against the server slot.
            if (Modifier.isFinal(f.getModifiers())) {
                if (f.getInt(null) != slot)
                    throw new CacheException(javaClass.getName() + "." + name + " is " + f.getInt(null)
                            + ", class " + cacheClassName + " has " + slot);
            } else {
                f.setInt(null, slot);
            }
        }
    }

    /** The field of that name, matched exactly or else ignoring case. */
    private static CacheField find(CacheField[] fields, String name) {
        // An exact match returns at once; otherwise the last field matching without case wins.
        // Null fields give null.
        CacheField match = null;
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (fields[i].getName().equals(name))
                return fields[i];
            if (fields[i].getName().equalsIgnoreCase(name))
                match = fields[i];
        }
        return match;
    }
}
