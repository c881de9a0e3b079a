/*
 * Generates at run time, with ASM, one helper class per persistent POJO class, whose methods read
 * and write properties by index, create instances, handle the id and version property, build a
 * primary key and test quick-save eligibility. getHelper and getHelperClass look the helper up by
 * a name derived from the POJO's. On a miss, dump emits the bytes, writeClass saves them,
 * defineClass loads them, and one instance is stored in the helper's static instance field. The
 * generators share static state set by dump, and fieldData only fills while bodies are emitted, so
 * the static initializer that opens reflective Field handles for non-public fields is emitted
 * last.
 */
package com.selberix.codegenerator.helpers;

import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.runtime.JalapenoBasicHelper;
import com.privitec.runtime.JalapenoHelperInterface;
import com.privitec.runtime.PojoOperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Implements Opcodes only so the JVM opcode and access-flag constants can be written unqualified;
 * the class has no instance state and every member is static.
 */
public class PojoHelperGen implements Opcodes {
    /**
     * Reflective handle to ClassLoader.defineClass(String, byte[], int, int, ProtectionDomain),
     * set once by the static initializer; null means it could not be opened and defineClass falls
     * back to a private lookup in the POJO's package.
     */
    private static Method DEFINE_CLASS;

    /**
     * Protection domain of this generator class, handed to every helper defined through
     * DEFINE_CLASS so those helpers carry the same permissions as the generator.
     */
    private static final ProtectionDomain PROTECTION_DOMAIN;

    //keeps field data for fields of private access
    private static Set fieldData = new HashSet();

    //PK info for the current (cache) class
    private static CandidateKeyInfo pkInfo;

    /**
     * Internal, slash-separated name of the helper being generated; set by dump and used as the
     * owner of every GETSTATIC and PUTSTATIC the generated code emits for its own fields, so it
     * must be set before any generate method runs.
     */
    private static String currentName;
    /**
     * Set to true at the start of every dump and cleared when getPojoId is generated to return a
     * constant null; generateHasIdPlaceholder turns its value at that moment into the constant
     * that hasIdPlaceholder returns.
     */
    private static boolean hasIdPlaceholder;

    /**
     * Orders CacheFields by getII ascending, the order the generated lookupswitch tables need for
     * their keys.
     */
    private static Comparator FIELD_COMPARATOR;

    static {
        // getProtectionDomain is fetched inside doPrivileged because, under a security manager, it
        // needs a permission that callers of this class may lack.
        PROTECTION_DOMAIN = (ProtectionDomain)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return PojoHelperGen.class.getProtectionDomain();
                    }
                });
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    DEFINE_CLASS = Class.forName("java.lang.ClassLoader")
                            .getDeclaredMethod("defineClass",
                                    new Class[] { String.class, byte[].class,
                                            int.class, int.class, ProtectionDomain.class });
                    // ClassLoader.defineClass is protected, so it is opened once here and then
                    // invoked reflectively on any loader; where the module system keeps it
                    // closed, defineClass goes through a lookup in the POJO's package instead.
                    if (!DEFINE_CLASS.trySetAccessible())
                        DEFINE_CLASS = null;
                } catch (ClassNotFoundException e) {
                    // A static initializer cannot throw checked exceptions, so lookup failures
                    // become the matching linkage errors, which propagate out of class
                    // initialization and leave PojoHelperGen unusable.
                    throw new NoClassDefFoundError(e.getMessage());
                } catch (NoSuchMethodException e) {
                    throw new NoSuchMethodError(e.getMessage());
                }
                return null;
            }
        });
        FIELD_COMPARATOR = new FieldComparator();
    }


    /**
     * Defines the helper bytes b under name and returns the Class without initializing it. With
     * DEFINE_CLASS the class belongs to loader and gets PROTECTION_DOMAIN; without it the class is
     * defined through a private lookup on the POJO, landing in the POJO's own loader and package,
     * and loader only serves to find the POJO.
     */
    protected static Class defineClass(String name, byte[] b, ClassLoader loader) throws Exception {
        if (DEFINE_CLASS == null) {
            // The helper's name starts with its POJO's, so the helper joins the POJO's package.
            Class pojo = Class.forName(name.substring(0, name.indexOf("$$$$Helper")), false, loader);
            // Example: for a.b.Person$$$$Helper$$GeneratedByJalapeno the POJO name is a.b.Person;
            // privateLookupIn needs the POJO's module to open its package to this module, or it
            // throws IllegalAccessException.
            return java.lang.invoke.MethodHandles.privateLookupIn(pojo, java.lang.invoke.MethodHandles.lookup()).defineClass(b);
        }
        // Offset 0 and length b.length hand the whole array over as one class file; the int
        // arguments are boxed because Method.invoke takes an Object array.
        Object[] args = new Object[] { name, b, new Integer(0), new Integer(b.length), PROTECTION_DOMAIN };
        // Invoking on loader makes it the defining loader, so later Class.forName calls through
        // that loader find the helper instead of generating it again.
        return (Class)DEFINE_CLASS.invoke(loader, args);
    }


    /**
     * Returns the shared helper object for the POJO class of cc, creating the helper class first
     * if the loader cannot find it. The object is the one stored in the helper's static instance
     * field, so repeated calls for the same loader return the same object.
     */
    public static JalapenoHelperInterface getHelper(CacheClass cc, ClassLoader classLoader) throws Exception {
        Class helperClass;
        // Generation reads and writes the static fields fieldData, currentName, hasIdPlaceholder
        // and pkInfo, so the lock on the class keeps a second caller of getHelper from generating
        // at the same time and from defining the same helper name twice in one loader.
        synchronized(PojoHelperGen.class) {
            helperClass = getHelperClass(cc, classLoader);
        }
        try {
            // The instance field is read reflectively because the helper type is only known at run
            // time; any Error raised here is printed with the POJO name on standard output and
            // rethrown unchanged.
            return (JalapenoHelperInterface)helperClass.getField("instance").get(null);
        } catch(Error error) {
            System.out.println("Error creating helper class for " + cc.getJavaPojoName());
            throw error;
        }
    }

    /**
     * Returns the helper Class for cc in classLoader. A class already visible under the derived
     * name is reused as it is; otherwise the bytes are generated, saved to disk and defined, and
     * one instance built with cc is stored in the static instance field before the class is
     * returned.
     */
    public static Class getHelperClass(CacheClass cc, ClassLoader classLoader) throws Exception {
        // Appending the suffix to the POJO's binary name keeps the helper in the POJO's package,
        // which the lookup path of defineClass relies on when it cuts the name back at $$$$Helper.
        String name = cc.getJavaPojoName() +"$$$$Helper$$GeneratedByJalapeno";
        Class helperClass = null;
        try {
            // initialize is true, so a helper that is found has already run its static
            // initializer, and its Field handles and PK_INFO are set before instance is read.
            helperClass = Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException x) {
            // A miss is the only path that generates; the three timestamps split the cost into
            // generation plus file write (t2 - t1) and definition plus instantiation (t3 - t2).
            long t1 = System.currentTimeMillis();
            byte[] code = dump(cc, classLoader, name);
            // The class file is written before it is defined, so the bytes reach the disk even
            // when definition or verification then fails.
            writeClass(name, code);
            long t2 = System.currentTimeMillis();
            helperClass = defineClass(name, code, classLoader);
            // Building the instance through the constructor that takes a CacheClass also triggers
            // the helper's static initializer, which opens the reflective Field handles; a missing
            // non-public field surfaces here as a NoSuchFieldError.
            Object helperObject = helperClass.getConstructor(new Class[]{CacheClass.class}).newInstance(new Object[]{cc});
            // set(null, ...) writes the static field; the field is declared public, so no access
            // override is needed.
            helperClass.getField("instance").set(null, helperObject);
            long t3 = System.currentTimeMillis();
            if (Logger.debugOn()) Logger.out.println("Helper class: " + name + " created in " + (t3 - t1) + "ms (" +
                    (t2 - t1) + " + " + (t3 - t2) + ")");
        }
        return helperClass;

    }

    // dumps a class file to a byte array

    protected static byte[] dump(CacheClass cc, ClassLoader classLoader, String helperName) throws Exception {
        // Resets the shared state left by the previous generation; without the clear, a new helper
        // would declare Field handles for another POJO's fields.
        fieldData.clear();
        // For example, a.b.Person$$$$Helper$$GeneratedByJalapeno becomes
        // a/b/Person$$$$Helper$$GeneratedByJalapeno, the internal form ASM expects for owners and
        // descriptors.
        currentName = helperName.replaceAll("\\.", "/");
        hasIdPlaceholder = true;

        // COMPUTE_MAXS makes ASM recompute max stack and locals, so the figures passed to
        // visitMaxs below are not used as given, and COMPUTE_FRAMES makes it compute stack map
        // frames for the branches the generators emit.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

        String pojoClassName = cc.getJavaPojoName();
        // The POJO is loaded and initialized through the loader the helper is defined with, so the
        // reflection below inspects the same class that the helper's bytecode links to.
        Class pojoClass = Class.forName(pojoClassName, true, classLoader);


        // The helper extends JalapenoBasicHelper and implements JalapenoHelperInterface; the class
        // file declares version 1.5, and ACC_SUPER gives invokespecial its usual superclass
        // semantics.
        cw.visit(V1_5, ACC_PUBLIC + ACC_SUPER, currentName, null, "com/privitec/runtime/JalapenoBasicHelper",
                new String[] { "com/privitec/runtime/JalapenoHelperInterface" });

        // getPojoId must be generated before hasIdPlaceholder, since generating it may clear the
        // flag that hasIdPlaceholder turns into a constant; getPrimaryKey also stores the static
        // pkInfo as it is generated.
        generateConstructor(cw);

        generatePOJOGetter(cw, cc, pojoClass);
        generatePOJOSetter(cw, cc, pojoClass);
        generateGetJavaType(cw, cc, pojoClass);
        generatePOJOIdGetter(cw, cc, pojoClass);
        generatePOJOIdSetter(cw, cc, pojoClass);
        generateEligibleForQuickSave(cw, cc, pojoClass);
        generateHasIdPlaceholder(cw);
        generateNewInstance(cw, pojoClass);
        generateVersionPropGetter(cw, cc, pojoClass);
        generateVersionPropSetter(cw, cc, pojoClass);
        generateGetPrimaryKey(cw, cc, pojoClass);

        // This local shadows the static pkInfo but comes from the same getBestCandidateKey call;
        // its values are baked into the helper's PK_INFO.
        CandidateKeyInfo pkInfo = cc.getBestCandidateKey();
        generateStaticInitializer(cw, pkInfo);

        cw.visitEnd();

        return cw.toByteArray();

    }

    /**
     * Emits the helper's static fields and its <clinit>. Besides instance and PK_INFO it declares
     * one private static Field per FieldData, and the initializer looks each one up with
     * getFieldNoException, calls setAccessible(true) and stores it. When pkInfo has a positive
     * length, the initializer also builds a CandidateKeyInfoData from pkInfo's values and stores
     * it in PK_INFO; otherwise PK_INFO stays null.
     */
    private static void generateStaticInitializer(ClassWriter cw, CandidateKeyInfo pkInfo) throws CacheException {
        //instance field for this class
        FieldVisitor fv = cw.visitField(ACC_PUBLIC + ACC_STATIC, "instance", "L"+currentName+";", null, null);
        fv.visitEnd();

        //PK field
        fv = cw.visitField(ACC_PRIVATE + ACC_STATIC, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;", null, null);
        fv.visitEnd();

        //Reflection fields for accessing private properties
        for (Iterator iterator = fieldData.iterator(); iterator.hasNext();) {
            FieldData data = (FieldData) iterator.next();
            // Only data.name goes into the field name, so a POJO field called secret gets a handle
            // named secret_access; the descriptor is Field whatever the POJO field's own type.
            fv = cw.visitField(ACC_PRIVATE + ACC_STATIC, data.name + "_access", "Ljava/lang/reflect/Field;", null, null);
            fv.visitEnd();
        }

        // <clinit> is static, so local slot 0 holds no this and is free as scratch; below, it
        // first holds each Field and later the idKey flag.
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();

        for (Iterator iterator = fieldData.iterator(); iterator.hasNext();) {
            FieldData data = (FieldData) iterator.next();

            // LDC of a class constant pushes the POJO's Class; FieldData stored the owner in
            // descriptor form so that Type.getType accepts it.
            mv.visitLdcInsn(Type.getType(data.className));
            mv.visitLdcInsn(data.name);
            // The generated code calls back into this generator's public getFieldNoException, so
            // PojoHelperGen must be visible from the helper's loader; a missing field throws
            // NoSuchFieldError and fails the helper's initialization.
            mv.visitMethodInsn(INVOKESTATIC, "com/selberix/codegenerator/helpers/PojoHelperGen",
                    "getFieldNoException",
                    "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
            mv.visitVarInsn(ASTORE, 0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitInsn(ICONST_1);
            // setAccessible(true) is done once per class load, so each later Field.get and
            // Field.set from the get, set and id methods passes the language access checks.
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "setAccessible", "(Z)V");
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(PUTSTATIC, currentName, data.name + "_access", "Ljava/lang/reflect/Field;");
        }

        // A null key, or one whose length is zero, leaves PK_INFO at its default null.
        if (pkInfo != null && pkInfo.getLength() > 0) {
            // The three flags are pushed as 0 or 1 constants and parked in int locals 0 to 2, in
            // the order the constructor takes them.
            if (pkInfo.isIdKey()) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
            mv.visitVarInsn(ISTORE, 0);

            if (pkInfo.isPrimaryKey()) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
            mv.visitVarInsn(ISTORE, 1);

            if (pkInfo.isUnique()) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
            mv.visitVarInsn(ISTORE, 2);

            // Strings go in as LDC constants, so the helper holds a snapshot of the key's names
            // taken at generation time.
            mv.visitLdcInsn(pkInfo.getObjectName());
            mv.visitVarInsn(ASTORE, 3);

            mv.visitLdcInsn(pkInfo.getProperties());
            mv.visitVarInsn(ASTORE, 4);

            mv.visitLdcInsn(pkInfo.getSQLName());
            mv.visitVarInsn(ASTORE, 5);

            mv.visitLdcInsn(pkInfo.getType());
            mv.visitVarInsn(ASTORE, 6);

            mv.visitLdcInsn(pkInfo.getOpenMethodName());
            mv.visitVarInsn(ASTORE, 7);

            mv.visitLdcInsn(pkInfo.getTableName());
            mv.visitVarInsn(ASTORE, 8);

            mv.visitLdcInsn(pkInfo.getColumnNames());
            mv.visitVarInsn(ASTORE, 9);

            // SIPUSH carries a signed 16-bit operand, so lengths up to 32767 are encoded as
            // written; for example, a two-column key pushes 2.
            mv.visitIntInsn(SIPUSH, pkInfo.getLength());
            mv.visitVarInsn(ISTORE, 10);

            // NEW and DUP leave two references: the constructor call consumes one and PUTSTATIC
            // stores the other.
            mv.visitTypeInsn(NEW, "com/selberix/objects/reflect/CandidateKeyInfoData");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ILOAD, 0);
            mv.visitVarInsn(ILOAD, 1);
            mv.visitVarInsn(ILOAD, 2);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 4);
            mv.visitVarInsn(ALOAD, 5);
            mv.visitVarInsn(ALOAD, 6);
            mv.visitVarInsn(ALOAD, 7);
            mv.visitVarInsn(ALOAD, 8);
            mv.visitVarInsn(ALOAD, 9);
            mv.visitVarInsn(ILOAD, 10);
            // The descriptor lists three booleans, seven Strings and an int, matching the loads
            // from locals 0 to 10 in order.
            mv.visitMethodInsn(INVOKESPECIAL, "com/selberix/objects/reflect/CandidateKeyInfoData", "<init>", "(ZZZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
            mv.visitFieldInsn(PUTSTATIC, currentName, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;");
            mv.visitMaxs(13, 11);
        } else {
            mv.visitMaxs(2, 1);
        }

        mv.visitInsn(RETURN);
        mv.visitEnd();
    }

    /**
     * Emits a public constructor that takes the CacheClass and passes it straight to
     * JalapenoBasicHelper's; getHelperClass finds this constructor by its single CacheClass
     * parameter.
     */
    private static void generateConstructor(ClassWriter cw) {
        MethodVisitor mv;
        mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(Lcom/selberix/objects/reflect/CacheClass;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL, "com/privitec/runtime/JalapenoBasicHelper", "<init>", "(Lcom/selberix/objects/reflect/CacheClass;)V");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }


    /**
     * Emits newInstance, which runs the POJO's no-argument constructor directly; the POJO needs
     * such a constructor that the helper may call, and without one the call fails with a linkage
     * error when first run rather than during generation.
     */
    private static void generateNewInstance(ClassWriter cw, Class pojoClass) throws Exception {
        String javaPojoClassName = Type.getInternalName(pojoClass);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "newInstance", "()Ljava/lang/Object;", null,
                new String[]{"java/lang/IllegalAccessException", "java/lang/InstantiationException"});
        mv.visitCode();
        mv.visitTypeInsn(NEW, javaPojoClassName);

        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, javaPojoClassName, "<init>", "()V");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

    /**
     * Emits get(Object pojo, int index): a lookupswitch on index whose keys are the getII values
     * of cc's fields, each case casting the POJO and returning the property as an Object through
     * its getter or, lacking one, its field. An index with no case throws IllegalArgumentException
     * carrying the index as text, for example "42" for index 42.
     */
    private static void generatePOJOGetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "get", "(Ljava/lang/Object;I)Ljava/lang/Object;", null, null);
        mv.visitCode();

        // The index is pushed before the switch is written, and the lookupswitch pops it.
        mv.visitVarInsn(ILOAD, 2);

        CacheField fields[] = cc.getFields();
        // The JVM requires lookupswitch keys to be distinct and ascending, so the fields are
        // sorted by getII before the keys are taken, and the i-th label then belongs to the i-th
        // sorted field.
        Arrays.sort(fields, FIELD_COMPARATOR);
        int size = fields.length;

        Label lsw[] = new Label[size];
        Label lDefault = new Label();

        int switchtab[] = new int[size];
        for(int i = 0; i < size; i++) {
            lsw[i] = new Label();
            // For example, fields with getII 3, 1 and 7 sort to 1, 3 and 7, giving keys {1, 3, 7}
            // with labels lsw[0], lsw[1] and lsw[2] in that order.
            switchtab[i] = fields[i].getII();
        }
        mv.visitLookupSwitchInsn(lDefault, switchtab, lsw);

        for (int i = 0; i < size; i++) {
            mv.visitLabel(lsw[i]);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(CHECKCAST, javaPojoClassName);

            CacheField field = fields[i];
            String propertyName = field.getJavaName();
            // For stream properties getGetter tries the property name plus In first; primitive
            // getter results are boxed using slot 2, which held the index but is not read again on
            // any case path.
            Method getter = getGetter(pojoClass, propertyName, field.isStream());
            if (getter != null) {
                generateReturnCallGetter(mv, javaPojoClassName, getter);
            } else {
                Field privateField = getField(pojoClass, propertyName);
                if (privateField != null) {
                    generateReturnGetFieldValue(mv, javaPojoClassName, privateField);
                }
            }
        }
        mv.visitLabel(lDefault);
        mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
        mv.visitInsn(DUP);
        // Reads slot 2 again; only the default branch reaches here, and it never passes through a
        // case that reused that slot.
        mv.visitVarInsn(ILOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(I)Ljava/lang/String;");
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V");
        mv.visitInsn(ATHROW);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits set(Object pojo, int index, Object value) with the same sorted lookupswitch as get.
     * Each case converts the value in slot 3 to the property's type and hands it to a public
     * setter whose parameter type equals the property's declared type, or else writes the field;
     * stream properties first go through StreamAccessHelper. An unknown index throws
     * IllegalArgumentException with no message.
     */
    private static void generatePOJOSetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "set", "(Ljava/lang/Object;ILjava/lang/Object;)V", null,
                new String[]{"java/lang/Exception"});

        mv.visitCode();
        mv.visitVarInsn(ILOAD, 2);

        CacheField fields[] = cc.getFields();
        int size = fields.length;

        Arrays.sort(fields, FIELD_COMPARATOR);
        Label lsw[] = new Label[size];
        Label lDefault = new Label();
        int switchtab[] = new int[size];
        for(int i = 0; i < size; i++) {
            lsw[i] = new Label();
            switchtab[i] = fields[i].getII();
        }
        mv.visitLookupSwitchInsn(lDefault, switchtab, lsw);

        for (int i = 0; i < size; i++) {
            mv.visitLabel(lsw[i]);

            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
            CacheField field = fields[i];
            String propertyName = field.getJavaName();
            // Stream property: if the POJO has a get-prefixed getter for the property name plus
            // Out, the value is copied into the stream that getter returns and the case ends
            // without any setter; otherwise the result of copyStream replaces the value in slot 3
            // and goes on to the normal setter or field path.
            if (field.isStream())
            {
                Method streamOutGetter = getGetter(pojoClass, propertyName + "Out");
                // The instanceof test acts only as a null check; requiring the name to start with
                // get rejects a getter found under ClassAnalizer's other name form.
                if (streamOutGetter instanceof Method && streamOutGetter.getName().startsWith("get"))
                {
                    generateSetStream(mv, streamOutGetter, javaPojoClassName);
                    mv.visitInsn(RETURN);
                    // The cast POJO pushed for this case was consumed as the receiver of the Out
                    // getter, so the case can return at once.
                    continue;
                }
            
                generateSetStream(mv, field.getJavaTypeName(), pojoClass, propertyName);
                // The cast POJO still sits below the copied value, so storing the copy back into
                // slot 3 leaves the POJO as the receiver for the setter or field write.
                mv.visitVarInsn(ASTORE, 3);
            }

            // oType is the declared Java type, from the getter's return type or the field's type,
            // and getJavaType throws CacheException when neither exists, stopping generation of
            // the whole helper. toType is a concrete class only when oType is an abstract
            // Collection or Map; when toType is null, the conversion also lets null values through
            // untouched.
            Class oType = getJavaType(pojoClass, propertyName, false);
            Class toType = abstractCollectionType(oType, field.getJavaTypeName());
            Method setter = getSetter(pojoClass, propertyName);
            if (setter != null) {
                // Slot 3 is the value argument; it is converted in place before the setter call.
                generateCallSetter(mv, javaPojoClassName, setter, 3, toType);
            } else {
                Field privateField = getField(pojoClass, propertyName);
                if (privateField != null) {
                    generateSetFieldValue(mv, javaPojoClassName, privateField, 3, toType);
                }
            }
            mv.visitInsn(RETURN);
        }

        mv.visitLabel(lDefault);
        mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "()V");
        mv.visitInsn(ATHROW);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Generate code for the set method that copies the stream value in slot 3 by
     * StreamAccessHelper.copyStream. For Cache stream types the target is null;
     * otherwise the target is the Java type of the pojo's stream member.
     */
    private static void generateSetStream(MethodVisitor mv, String memberInType,
                                          Class pojoClass, String propertyName) throws Exception
    {
        // The value is pushed first, then the target: null for member types under
        // com.selberix.classes, otherwise the Class of the property's stream type, taken from the
        // In getter when there is one.
        mv.visitVarInsn(ALOAD, 3);
        if (memberInType != null && memberInType.startsWith("com.selberix.classes"))
        {
            mv.visitInsn(ACONST_NULL);
        }
        else
        {
            mv.visitLdcInsn(Type.getType(getJavaType(pojoClass, propertyName, true)));
        }
        // copyStream's result stays on the stack for the caller to store or leave.
        mv.visitMethodInsn(INVOKESTATIC, "com/selberix/cache/StreamAccessHelper", "copyStream",
                           "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    }


    /**
     * Generate code for the set method that copies the stream value in slot 3
     * into the stream returned by the given pojo stream getter.
     */
    private static void generateSetStream(MethodVisitor mv, Method streamInGetter, String javaPojoClassName)
            throws Exception {
        // get the stream
        generateCallGetter(mv, javaPojoClassName, streamInGetter, -1);
        // The Out getter is called with scratch slot -1, so it must return a reference type. Slot
        // 4 lies past set's parameters (this, pojo, index, value in slots 0 to 3), so it is free
        // to hold the POJO's stream while the value is loaded first.
        mv.visitVarInsn(ASTORE, 4);
        mv.visitVarInsn(ALOAD, 3);
        mv.visitVarInsn(ALOAD, 4);
        mv.visitMethodInsn(INVOKESTATIC, "com/selberix/cache/StreamAccessHelper", "copyStream",
                           "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    }
    /**
     * Emits getJavaType(int index), returning the Class of each property under the same sorted
     * lookupswitch, as found from the getter's return type or the field's type at generation time;
     * unknown indexes throw IllegalArgumentException.
     */
    private static void generateGetJavaType(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        mv = cw.visitMethod(ACC_PUBLIC, "getJavaType", "(I)Ljava/lang/Class;", null,
                new String[]{"com/selberix/objects/CacheException"});
        mv.visitCode();

        mv.visitVarInsn(ILOAD, 1);

        CacheField fields[] = cc.getFields();
        Arrays.sort(fields, FIELD_COMPARATOR);

        int size = fields.length;

        Label lsw[] = new Label[size];
        Label lDefault = new Label();

        int switchtab[] = new int[size];
        for(int i = 0; i < size; i++) {
            lsw[i] = new Label();
            switchtab[i] = fields[i].getII();
        }
        mv.visitLookupSwitchInsn(lDefault, switchtab, lsw);

        for (int i = 0; i < size; i++) {
            mv.visitLabel(lsw[i]);

            CacheField field = fields[i];
            Class ftype = getJavaType(pojoClass, field.getJavaName(), field.isStream());

            // LDC cannot push a Class for a primitive type, so primitives are read from their
            // wrapper's TYPE field; for example, int becomes Integer.TYPE, and at most one of the
            // eight tests matches.
            if(ftype.isPrimitive()) {
                if(int.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Integer.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(long.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Long.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(short.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Short.class).getInternalName(),"TYPE", "Ljava/lang/Class;");
                }
                if(char.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Character.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(byte.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Byte.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(boolean.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Boolean.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(float.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Float.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
                if(double.class.equals(ftype)) {
                    mv.visitFieldInsn(GETSTATIC, Type.getType(Double.class).getInternalName(), "TYPE", "Ljava/lang/Class;");
                }
            } else {
                // Reference types, arrays included, are pushed as class constants.
                mv.visitLdcInsn(Type.getType(ftype));
            }
            mv.visitInsn(ARETURN);
        }
        mv.visitLabel(lDefault);
        mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "()V");
        mv.visitInsn(ATHROW);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Resolves a property's declared Java type from its getter's return type, preferring the In
     * getter for streams, or else from its field; with neither, it throws CacheException naming
     * the property and the class.
     */
    private static Class getJavaType(Class pojoClass, String propertyName, boolean isStream) throws NoSuchFieldException, CacheException {
        Class ftype;
        Method getter = getGetter(pojoClass, propertyName, isStream);
        if (getter != null) {
            ftype = getter.getReturnType();
        } else {
            Field privateField = getField(pojoClass, propertyName);
            if (privateField != null) {
                ftype = privateField.getType();
            } else {
                throw new CacheException("Neither accessor nor field is found to access property " +
                        propertyName + " in class " + pojoClass.getName());
            }
        }
        return ftype;
    }


    /**
     * Generate code that calls the getter on the pojo instance on the stack and returns the value as an Object
     *
     */
    private static void generateReturnCallGetter(MethodVisitor mv, String javaPojoClassName, Method getter) {
        // Slot 2 serves as scratch for boxing a primitive result; in each method that uses this,
        // slot 2 is either free or already consumed, as with get's index.
        generateCallGetter(mv, javaPojoClassName, getter, 2);
        mv.visitInsn(ARETURN);
    }


    /**
     * Generate code that calls the getter on the pojo instance on the stack and leaves the
     * value on the stack as an Object; the slot is used as a temporary for primitive values
     *
     */
    private static void generateCallGetter(MethodVisitor mv, String javaPojoClassName, Method getter, int slot) {
        // INVOKEVIRTUAL names the POJO class as owner with the getter's own descriptor; inherited
        // public getters resolve through the class hierarchy.
        mv.visitMethodInsn(INVOKEVIRTUAL, javaPojoClassName, getter.getName(), Type.getMethodDescriptor(getter));
        Class ftype = getter.getReturnType();
        // Reference results are left as they are and primitives are boxed, so the stack always
        // ends with an Object.
        if (ftype.isPrimitive()) {
            generateConvertToObject(mv, ftype, slot);
        }
    }

    /**
     * Generate code that loads and converts the value object from the slot and calls the
     * (public) setter on the pojo instance on the stack with the value as a parameter
     *
     */
    private static void generateCallSetter(MethodVisitor mv, String javaPojoClassName, Method setter, int varNumber, Class toType) {
        String setterName = setter.getName();
        String setterType = Type.getMethodDescriptor(setter);
        // Setters found by getSetter take exactly one parameter, of the property's declared type.
        Class setterParameterClass = setter.getParameterTypes()[0];
        // Primitive example: for setAge(int), a stored Long 5 is cast to Number and narrowed by
        // intValue to 5; a null value makes intValue throw NullPointerException.
        if (setterParameterClass.isPrimitive()) {
            generatePrimConversionCode(mv, setterParameterClass, varNumber);
        } else {
            String setterParameterClassName = Type.getInternalName(setterParameterClass);
            generateObjConversionCode(mv, setterParameterClass, setterParameterClassName, varNumber, toType);
            // After conversion the slot holds the value to pass; CHECKCAST to the parameter type
            // satisfies the verifier and throws ClassCastException at run time if the slot holds
            // an object of another type.
            mv.visitVarInsn(ALOAD, varNumber);
            mv.visitTypeInsn(CHECKCAST, Type.getInternalName(setterParameterClass));
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, javaPojoClassName, setterName, setterType);
    }

    /**
     * Generate code that extracts value from the field of the pojo instance on the stack and returns it as an Object
     *
     */
    private static void generateReturnGetFieldValue(MethodVisitor mv, String javaPojoClassName, Field field) {
        generateGetFieldValue(mv, javaPojoClassName, field, 2);
        mv.visitInsn(ARETURN);
    }


    /**
     * Generate code that extracts value from the field of the pojo instance and leaves it
     * on the stack as an Object; the slot is used as a temporary for primitive values
     *
     */
    private static void generateGetFieldValue(MethodVisitor mv, String javaPojoClassName, Field field, int slot) {
        // Public fields are read with GETFIELD straight from the POJO on the stack.
        if (Modifier.isPublic(field.getModifiers())) {
            Class ftype = field.getType();
            String ftypeString = Type.getType(ftype).toString();
            mv.visitFieldInsn(GETFIELD, javaPojoClassName, field.getName(), ftypeString);
            if (ftype.isPrimitive()) {
                generateConvertToObject(mv, ftype, slot);
            }
        } else {
            String fieldName = field.getName();
            // Recording the field makes generateStaticInitializer declare and fill a name_access
            // handle for it; the set drops repeats, so a field used by several methods gets one
            // handle.
            fieldData.add(new FieldData(javaPojoClassName, fieldName));
            // Reads the handle opened by the static initializer; Field.get returns primitive
            // values already boxed, so this path needs no conversion.
            mv.visitFieldInsn(GETSTATIC, currentName, fieldName+"_access", "Ljava/lang/reflect/Field;");
            // The pojo instance on the stack goes under the Field, so the value is read from that
            // instance.
            mv.visitInsn(SWAP);
            // extract value
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "get",  "(Ljava/lang/Object;)Ljava/lang/Object;");
        }
    }


    /**
     * Generate code that converts primitive value into its object wrapper
     * Expects primitive value on the top of the stack
     *
     */

    private static void generateConvertToObject(MethodVisitor mv, Class fieldClass, int slot) {
        // The primitive is moved into slot because NEW and DUP must come before the constructor
        // argument on the stack; long and double take slot and slot + 1, so slot 3 also uses slot
        // 4. Wrappers are built with their constructors, so each call yields a new object.
        if (int.class.equals(fieldClass)) {
            mv.visitVarInsn(ISTORE, slot);
            mv.visitTypeInsn(NEW, "java/lang/Integer");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ILOAD, slot);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Integer", "<init>", "(I)V");
        } else if (long.class.equals(fieldClass)) {
            mv.visitVarInsn(LSTORE, slot);
            mv.visitTypeInsn(NEW, "java/lang/Long");
            mv.visitInsn(DUP);
            mv.visitVarInsn(LLOAD, slot);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Long", "<init>", "(J)V");
        } else if (short.class.equals(fieldClass)) {
                mv.visitVarInsn(ISTORE, slot);
                mv.visitTypeInsn(NEW, "java/lang/Short");
                mv.visitInsn(DUP);
                mv.visitVarInsn(ILOAD, slot);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Short", "<init>", "(S)V");
        } else if (char.class.equals(fieldClass)) {
                mv.visitVarInsn(ISTORE, slot);
                mv.visitTypeInsn(NEW, "java/lang/Character");
                mv.visitInsn(DUP);
                mv.visitVarInsn(ILOAD, slot);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Character", "<init>", "(C)V");
        } else if (byte.class.equals(fieldClass)) {
                mv.visitVarInsn(ISTORE, slot);
                mv.visitTypeInsn(NEW, "java/lang/Byte");
                mv.visitInsn(DUP);
                mv.visitVarInsn(ILOAD, slot);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Byte", "<init>", "(B)V");
        } else if (boolean.class.equals(fieldClass)) {
                mv.visitVarInsn(ISTORE, slot);
                mv.visitTypeInsn(NEW, "java/lang/Boolean");
                mv.visitInsn(DUP);
                mv.visitVarInsn(ILOAD, slot);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Boolean", "<init>", "(Z)V");
        } else if (float.class.equals(fieldClass)) {
                mv.visitVarInsn(FSTORE, slot);
                mv.visitTypeInsn(NEW, "java/lang/Float");
                mv.visitInsn(DUP);
                mv.visitVarInsn(FLOAD, slot);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Float", "<init>", "(F)V");
        } else if (double.class.equals(fieldClass)) {
            mv.visitVarInsn(DSTORE, slot);
            mv.visitTypeInsn(NEW, "java/lang/Double");
            mv.visitInsn(DUP);
            mv.visitVarInsn(DLOAD, slot);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Double", "<init>", "(D)V");
        }
    }


    /**
     * Generate code that loads a propertyValue and sets it to a field of the pojo instance on the stack
     *
     */

    private static void generateSetFieldValue(MethodVisitor mv, String javaPojoClassName, Field field,
                                              int propertyValueSlot, Class toType) {
        Class fieldClass = field.getType();
        String fieldClassName = Type.getInternalName(fieldClass);
        String ftypeString = Type.getType(fieldClass).toString();
        // Public field: the value is converted and written with PUTFIELD into the POJO on the
        // stack.
        if (Modifier.isPublic(field.getModifiers())) {
            if(fieldClass.isPrimitive()) {
                generatePrimConversionCode(mv, fieldClass, propertyValueSlot);
            } else {
                generateObjConversionCode(mv, fieldClass, fieldClassName, propertyValueSlot, toType);
                mv.visitVarInsn(ALOAD, propertyValueSlot);
                mv.visitTypeInsn(CHECKCAST, Type.getInternalName(fieldClass));
            }
            mv.visitFieldInsn(PUTFIELD, javaPojoClassName, field.getName(), ftypeString);
        } else {
            // Non-public primitive field: the value is unboxed to the field's exact type and boxed
            // again, so Field.set receives the matching wrapper; for example, a Long 7 for an int
            // field becomes Integer 7 through intValue, which Field.set accepts where it would
            // refuse a Long.
            if(fieldClass.isPrimitive()) {
                generatePrimConversionCode(mv, fieldClass, propertyValueSlot);
                generateConvertToObject(mv, fieldClass, propertyValueSlot);
                mv.visitVarInsn(ASTORE, propertyValueSlot);
            } else {
                generateObjConversionCode(mv, fieldClass, fieldClassName, propertyValueSlot, toType);
            }
            String fieldName = field.getName();
            fieldData.add(new FieldData(javaPojoClassName, fieldName));
            mv.visitFieldInsn(GETSTATIC, currentName, fieldName+"_access", "Ljava/lang/reflect/Field;");
            // Field.set takes its target from slot 1, the method's POJO argument, so every caller
            // must keep the POJO there, as set, setPojoId and setVersionProperty do.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, propertyValueSlot);
            // set value
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "set",  "(Ljava/lang/Object;Ljava/lang/Object;)V");
        }
    }

    /**
     * Generate code that converts the Object value at propertyValueSlot to the field/setter
     * parameter type and stores it back into this slot
     *
     */
    private static void generateObjConversionCode(MethodVisitor mv, Class fieldClass, String fieldClassName,
                                                  int propertyValueSlot, Class toType) {
        Label lSkip = new Label();
        // for NULL values leave it as NULL and let the Java VM deal with it
        if (toType == null)
        {
            // With toType null, a null value jumps straight to the end and is passed on
            // unconverted; with toType set, null goes on to the checks below.
            mv.visitVarInsn(ALOAD, propertyValueSlot);
            mv.visitJumpInsn(IFNULL, lSkip);
        }

        // For example, an Integer 12 headed for a String property becomes "12", while a value that
        // is already a String skips the call.
        if(String.class.isAssignableFrom(fieldClass))
        {
            // Allow non-strings to override toString()
            mv.visitVarInsn(ALOAD, propertyValueSlot);
            mv.visitTypeInsn(INSTANCEOF, "java/lang/String");
            mv.visitJumpInsn(IFNE, lSkip);
            mv.visitVarInsn(ALOAD, propertyValueSlot);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
            mv.visitVarInsn(ASTORE, propertyValueSlot);
        }
        else
        {
			// A value already of the target type is left alone. Anything else, including null when
			// toType is set, goes to PojoOperations.tryConvertValue with the target class and
			// toType, and the result replaces the slot.
			mv.visitVarInsn(ALOAD, propertyValueSlot);
			mv.visitTypeInsn(INSTANCEOF, fieldClassName);
			mv.visitJumpInsn(IFNE, lSkip);
            mv.visitLdcInsn(Type.getType(fieldClass));
            mv.visitVarInsn(ALOAD, propertyValueSlot);
            if (toType == null)
            {
                mv.visitInsn(ACONST_NULL);
            } else
            {
                mv.visitLdcInsn(Type.getType(toType));
            }
            mv.visitMethodInsn(INVOKESTATIC, "com/privitec/runtime/PojoOperations", "tryConvertValue",
                           "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
            mv.visitVarInsn(ASTORE, propertyValueSlot);
		}
        mv.visitLabel(lSkip);
    }

    /**
     * Generate code that loads the object value from the slot and leaves it
     * on the stack as the primitive field/setter parameter type.
     *
     */
    private static void generatePrimConversionCode(MethodVisitor mv, Class fieldClass, int propertyValueSlot) {
        // Loads, then unboxes: char needs a Character and boolean a Boolean, while the other six
        // types accept any Number, narrowed as its xxxValue method does, so a Double 3.9 for an
        // int gives 3. A value of the wrong kind throws ClassCastException at the cast.
        mv.visitVarInsn(ALOAD, propertyValueSlot);
        if (int.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "intValue", "()I");
        } else if (long.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "longValue", "()J");
        } else if (short.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "shortValue", "()S");
        } else if (char.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Character");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C");
        } else if (byte.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "byteValue", "()B");
        } else if (boolean.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Boolean");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z");
        } else if (float.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "floatValue", "()F");
        } else if (double.class.equals(fieldClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/lang/Number");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Number", "doubleValue", "()D");
        }
    }



    /**
     * Generates getPrimaryKey code
     */
    private static void generateGetPrimaryKey(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "getPrimaryKey", "(Ljava/lang/Object;)Ljava/lang/Object;", null,
                new String[]{"java/lang/Exception"});
        mv.visitCode();

        // Also stores the key in the static pkInfo. The body returns null when there is no key, no
        // column data, or a column that lacks a field, comes from an embedded object or is a
        // reference; otherwise it builds a CandidateKey on PK_INFO and fills each position with
        // the column property's value as a String.
        pkInfo = cc.getBestCandidateKey();
        if(pkInfo == null) {
            generateReturnNullAndFinish(mv);
            return;
        }

        SQLColumn [] pkData = pkInfo.getColumns();
        if(pkData == null) {
            generateReturnNullAndFinish(mv);
            return;
        }

        for(int i = 0; i < pkData.length; i++) {
            if(pkData[i].getField() == null || pkData[i].isFromEmbeddedObject() || pkData[i].isReference()) {
                generateReturnNullAndFinish(mv);
                return;
            }
        }

        // getPrimaryKey uses slots 0 and 1 for this and the POJO; slot 3 doubles as scratch for
        // boxing, and a boxed long or double fills slots 3 and 4, so the key kept in slot 5 stays
        // out of their reach.
        int CANDIDATEKEY_SLOT = 5;
        int PROPERTYVALUE_SLOT = 3;
        int INDEX_SLOT = 2;

        mv.visitTypeInsn(NEW, "com/selberix/objects/CandidateKey");
        mv.visitInsn(DUP);
        mv.visitFieldInsn(GETSTATIC, currentName, "PK_INFO", "Lcom/selberix/objects/reflect/CandidateKeyInfo;");
        mv.visitMethodInsn(INVOKESPECIAL, "com/selberix/objects/CandidateKey", "<init>", "(Lcom/selberix/objects/reflect/CandidateKeyInfo;)V");
        mv.visitVarInsn(ASTORE, CANDIDATEKEY_SLOT);

        for(int i = 0; i < pkData.length; i++) {

            // The cast POJO is parked in slot 3 on each round because the non-String branch
            // overwrites slot 3 with the property value.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
            mv.visitVarInsn(ASTORE, PROPERTYVALUE_SLOT);

            // BIPUSH carries a signed byte, so positions 0 to 127 are encoded as written; the
            // index goes through slot 2 so it can sit under the value for CandidateKey.set.
            mv.visitIntInsn(BIPUSH, i);
            mv.visitVarInsn(ISTORE, INDEX_SLOT);
            String propertyName = pkData[i].getField().getJavaName();
            Class returnTypeClass;
            Method getter = getGetter(pojoClass, propertyName, false);
            Field privateField = null;
            if (getter != null) {
                returnTypeClass = getter.getReturnType();
            }
            else
            {
                privateField = getField(pojoClass, propertyName);
                if (privateField == null) {
                    // A property with neither getter nor field gets no set call, so that position
                    // of the key stays as the CandidateKey constructor left it.
                    continue;
                }
                returnTypeClass = privateField.getType();
            }
            // String property: the key, index and POJO are pushed in that order, the getter or
            // field read replaces the POJO with the String, and set then receives (index, value)
            // on the key.
            if(String.class.equals(returnTypeClass)) {

                mv.visitVarInsn(ALOAD, CANDIDATEKEY_SLOT);
                mv.visitVarInsn(ILOAD, INDEX_SLOT);
                mv.visitVarInsn(ALOAD, PROPERTYVALUE_SLOT);
                if (getter != null)
                    generateCallGetter(mv, javaPojoClassName, getter, PROPERTYVALUE_SLOT);
                else
                    generateGetFieldValue(mv, javaPojoClassName, privateField, PROPERTYVALUE_SLOT);
                mv.visitTypeInsn(CHECKCAST, "java/lang/String");

            } else {
                // Other types: the value is read, replaced by its toString text unless it is null,
                // and passed as the String; for example, a Long 42 becomes "42", while null
                // reaches set as null.
                mv.visitVarInsn(ALOAD, PROPERTYVALUE_SLOT);
                if (getter!=null)
                    generateCallGetter(mv, javaPojoClassName, getter, PROPERTYVALUE_SLOT);
                else
                     generateGetFieldValue(mv, javaPojoClassName, privateField, PROPERTYVALUE_SLOT);
                mv.visitVarInsn(ASTORE, PROPERTYVALUE_SLOT);
                mv.visitVarInsn(ALOAD, PROPERTYVALUE_SLOT);
                Label lOverNULL = new Label();
                mv.visitJumpInsn(IFNULL, lOverNULL);
                mv.visitVarInsn(ALOAD, PROPERTYVALUE_SLOT);
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;");
                mv.visitVarInsn(ASTORE, PROPERTYVALUE_SLOT);
                mv.visitLabel(lOverNULL);

                mv.visitVarInsn(ALOAD, CANDIDATEKEY_SLOT);
                mv.visitVarInsn(ILOAD, INDEX_SLOT);
                mv.visitVarInsn(ALOAD, PROPERTYVALUE_SLOT);
                mv.visitTypeInsn(CHECKCAST, "java/lang/String");

                 
            }
            // Both branches leave the key, the index and a String on the stack for this one call.
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/selberix/objects/CandidateKey", "set", "(ILjava/lang/String;)V");
        }
        mv.visitVarInsn(ALOAD, CANDIDATEKEY_SLOT);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Ends a method body with return null; callers return right after it because the MethodVisitor
     * is then finished.
     */
    private static void generateReturnNullAndFinish(MethodVisitor mv) {
        mv.visitInsn(ACONST_NULL);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }


    /**
     * Emits getPojoId(Object). With an id placeholder, it reads the placeholder by getter or
     * field. Otherwise, when the class has both an id and a rowId field, it returns a constant
     * null and clears hasIdPlaceholder; with id but no rowId it reads the rowId field; without an
     * id field it calls the id property's getter or, lacking one, reads the rowId field.
     */
    private static void generatePOJOIdGetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "getPojoId", "(Ljava/lang/Object;)Ljava/io/Serializable;", null, new String[]{"java/lang/Exception"});
        mv.visitCode();

        // The cast POJO pushed here becomes the receiver of a getter call, or the argument to
        // ObjectFactory.isProxy when the id is read from a field.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
        String idPlaceholder = cc.getIdPlaceholder();
        if (idPlaceholder != null) {
            generatePojoIdGetterForPlaceholder(mv, pojoClass, javaPojoClassName, idPlaceholder);
        } else {
            String idFieldName = "rowId";

            if (cc.getField("id") != null) {
                if (cc.getField(idFieldName) != null) {
                    mv.visitInsn(ACONST_NULL);
                    mv.visitInsn(ARETURN);
                    hasIdPlaceholder = false;
                } else {
                    generateGetPojoIdFromField(mv, pojoClass, idFieldName, javaPojoClassName);
                }
            } else {
                // If no id field is found look for the public getId() method
                Method idGetter = getGetter(pojoClass, "id", false);
                if (idGetter != null) {
                    generateReturnCallGetter(mv, javaPojoClassName, idGetter);
                }
                else {
                    generateGetPojoIdFromField(mv, pojoClass, idFieldName, javaPojoClassName);
                }
            }
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();

    }

    /**
     * Emits setPojoId(Object, Serializable), which returns true once the id in slot 2 is written.
     * It returns false when the class has both id and rowId fields, or when the field to write is
     * missing; the branches otherwise mirror getPojoId.
     */
    private static void generatePOJOIdSetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "setPojoId", "(Ljava/lang/Object;Ljava/io/Serializable;)Z", null,
                new String[]{"java/lang/Exception"});
        mv.visitCode();

        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
        String idPlaceholder = cc.getIdPlaceholder();
        if (idPlaceholder != null) {
            generatePojoIdSetterForPlaceholder(mv, pojoClass, javaPojoClassName, idPlaceholder);
        } else {
            String idFieldName = "rowId";
            if (cc.getField("id") != null) {
                if (cc.getField(idFieldName) != null) {
                    mv.visitInsn(ICONST_0);
                    mv.visitInsn(IRETURN);
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                    return;
                }
                generateSetPojoIdToField(mv, pojoClass, idFieldName, javaPojoClassName);
            } else {
                Method setter = null;
                // A NoSuchFieldException while resolving the id property's type is swallowed, and
                // the code falls back to writing the rowId field.
                try {
                    setter = getSetter(pojoClass, "id");
                } catch (NoSuchFieldException e) {}
                    if (setter != null) {
                        // toType null means a null id passes to the setter unconverted.
                        generateCallSetter(mv, javaPojoClassName, setter, 2, null);
                    } else {
                        generateSetPojoIdToField(mv, pojoClass, idFieldName, javaPojoClassName);
                    }
            }
        }
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

    }


    /**
     * Emits getVersionProperty(Object): null when cc names no version property, otherwise that
     * property's value through its getter or field, boxed if primitive. The Cache name is first
     * mapped to the Java name through cc.getField.
     */
    private static void generateVersionPropGetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "getVersionProperty", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
        mv.visitCode();

        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
        String versionPropertyName = cc.getVersionPropertyName();
        if (versionPropertyName == null) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
        } else {
            String versionPropertyJavaName = cc.getField(versionPropertyName).getJavaName();
            Method getter = getGetter(pojoClass, versionPropertyJavaName, false);
            if (getter != null) {
                generateReturnCallGetter(mv, javaPojoClassName, getter);
            } else {
                Field privateField = getField(pojoClass, versionPropertyJavaName);
                if (privateField != null) {
                    generateReturnGetFieldValue(mv, javaPojoClassName, privateField);
                }
            }
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setVersionProperty(Object, Object), which writes the value in slot 2 through the
     * version property's setter or field, or does nothing when there is no version property.
     */
    private static void generateVersionPropSetter(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        MethodVisitor mv;
        String javaPojoClassName = Type.getInternalName(pojoClass);
        mv = cw.visitMethod(ACC_PUBLIC, "setVersionProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null,
                new String[]{"java/lang/Exception"});
        mv.visitCode();

        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
        String versionPropertyName = cc.getVersionPropertyName();
        if (versionPropertyName != null) {
            String versionPropertyJavaName = cc.getField(versionPropertyName).getJavaName();
            Method setter = getSetter(pojoClass, versionPropertyJavaName);
            if (setter != null) {
                generateCallSetter(mv, javaPojoClassName, setter, 2, null);
            } else {
                Field privateField = getField(pojoClass, versionPropertyJavaName);
                if (privateField != null) {
                    // With toType null, a null value is written as it is, while a null for a
                    // primitive field or setter fails with NullPointerException during unboxing.
                    generateSetFieldValue(mv, javaPojoClassName, privateField, 2, null);
                }
            }
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits hasIdPlaceholder(), returning the flag as it stood after getPojoId was generated:
     * false only when getPojoId returns a constant null.
     */
    private static void generateHasIdPlaceholder(ClassWriter cw)
    {
        MethodVisitor mv;
        mv = cw.visitMethod(ACC_PUBLIC, "hasIdPlaceholder", "()Z", null, null);
        mv.visitCode();

        if(hasIdPlaceholder) mv.visitInsn(ICONST_1); else mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }


    /**
     * Generate method's getPojoId body for id placeholder field
     *
     */

    private static void generatePojoIdGetterForPlaceholder(MethodVisitor mv, Class pojoClass, String javaPojoClassName, String idName)
            throws Exception {

        // Only placeholder names beginning with get are looked up as a getter property; any other
        // name, or a get name with no matching public getter, is read as a field.
        Method getter = null;
        if (idName.startsWith("get")) {
            getter = getGetter(pojoClass, idName, false);
        }
        if (getter != null) {
            generateReturnCallGetter(mv, javaPojoClassName, getter);
        } else
            generateGetPojoIdFromField(mv, pojoClass, idName, javaPojoClassName);
    }


    /**
     * Generate method's setPojoId body for id placeholder field
     *
     */

    private static void generatePojoIdSetterForPlaceholder(MethodVisitor mv, Class pojoClass, String javaPojoClassName, String idName)
            throws Exception {
        // getSetter first resolves the placeholder's type, so a placeholder with neither accessor
        // nor field makes generation fail with an exception.
        Method setter = getSetter(pojoClass, idName);
        if (setter != null) {
            generateCallSetter(mv, javaPojoClassName, setter, 2, null);
        } else {
            generateSetPojoIdToField(mv, pojoClass, idName, javaPojoClassName);
        }
    }

    /**
     * Generate method's getPojoId body for id field
     *
     */


    private static void generateGetPojoIdFromField(MethodVisitor mv, Class pojoClass, String idName, String javaPojoClassName) throws NoSuchFieldException {
        // Emits the field read for an id. When the field is missing from the POJO, the method
        // instead returns a constant null and clears hasIdPlaceholder.
        Field idField = null;

        try {
            idField = getField(pojoClass, idName);
        } catch (NoSuchFieldException x) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
            hasIdPlaceholder = false;
            return;
        }
        // Consumes the cast POJO the caller left on the stack; for a proxy, shadowObject_fetchData
        // runs on it as a Shadow before the field is read.
        mv.visitMethodInsn(INVOKESTATIC, "com/privitec/runtime/ObjectFactory", "isProxy", "(Ljava/lang/Object;)Z");
        Label in = new Label();
        mv.visitJumpInsn(IFEQ, in);

        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, "com/privitec/runtime/dynamic/Shadow");
        mv.visitMethodInsn(INVOKEINTERFACE, "com/privitec/runtime/dynamic/Shadow", "shadowObject_fetchData", "()V");

        mv.visitLabel(in);

        // The POJO is cast again, since isProxy consumed the earlier copy.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);

        generateReturnGetFieldValue(mv, javaPojoClassName, idField);
    }


    /**
     * Generate method's setPojoId body for id field
     *
     */


    private static void generateSetPojoIdToField(MethodVisitor mv, Class pojoClass, String idName, String javaPojoClassName) throws NoSuchFieldException {
        // Emits the field write for an id from slot 2; when the field is missing, the method
        // returns false at once instead.
        Field idField = null;
        try {
            idField = getField(pojoClass, idName);
        } catch (NoSuchFieldException x) {
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
            return;
        }

        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);
        // toType null: a null id is written unconverted.
        generateSetFieldValue(mv, javaPojoClassName, idField, 2, null);
    }

    /**
     * Emits eligibleForQuickSave(Object pojo, ObjectManager, boolean, boolean), with arguments in
     * slots 1 to 4. A class with a stream field, or a serial field whose type is not a serial
     * literal, gets a body that always returns false; any other class gets checks that return
     * false at the first failing property and true when all pass.
     */
    private static void generateEligibleForQuickSave(ClassWriter cw, CacheClass cc, Class pojoClass) throws Exception {
        String javaPojoClassName = Type.getInternalName(pojoClass);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "eligibleForQuickSave", "(Ljava/lang/Object;Lcom/privitec/ObjectManager;ZZ)Z", null, new String[]{"java/lang/Exception"});
        mv.visitCode();

        if (hasIneligibleFields(cc)) {
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
        } else {
            generateCheckAllFieldsEligibleForQS(mv, cc, pojoClass, javaPojoClassName, 1);
            mv.visitInsn(ICONST_1);
            mv.visitInsn(IRETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Returns true at the first stream field or serial field rejected by
     * checkIfSerialObjectLiteral; these are judged once at generation time, not per object.
     */
    private static boolean hasIneligibleFields(CacheClass cc) throws CacheException {
        CacheField[] fields = cc.getFields();
        for (int i = 0, size = fields.length; i < size; i++) {
            CacheField cacheField = fields[i];
            if (cacheField.isStream()) return true;
            if (cacheField.isSerial() && !JalapenoBasicHelper.checkIfSerialObjectLiteral(cacheField.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits checks for the non-literal fields of the POJO held in slot: required ones always,
     * others only when the boolean in slot 4 is zero. Literal fields are never checked, and nested
     * serials read the same slot 4 flag.
     */
    private static void generateCheckAllFieldsEligibleForQS(MethodVisitor mv, CacheClass cc, Class pojoClass, String javaPojoClassName, int slot) throws Exception {
        CacheField[] fields = cc.getFields();

        for (int i = 0, size = fields.length; i < size; i++) {
            CacheField cacheField = fields[i];
            if (!cacheField.isLiteral() && cacheField.isRequired()) {
                generateCheckOneFieldEligibleForQS(mv, cc, pojoClass, javaPojoClassName, slot, cacheField);
            }
        }

        //If the flag in slot 4 is set, only required fields are checked
        Label lOverRet = new Label();
        Label lEnd = new Label();
        // When slot 4 is zero the IFEQ jumps past the GOTO into the optional checks; otherwise the
        // GOTO skips them.
        mv.visitVarInsn(ILOAD, 4);
        mv.visitJumpInsn(IFEQ, lOverRet);
        mv.visitJumpInsn(GOTO, lEnd);
        mv.visitLabel(lOverRet);

        for (int i = 0, size = fields.length; i < size; i++) {
            CacheField cacheField = fields[i];
            if (!cacheField.isLiteral() && !cacheField.isRequired()) {
                generateCheckOneFieldEligibleForQS(mv, cc, pojoClass, javaPojoClassName, slot, cacheField);
            }
        }
        mv.visitLabel(lEnd);
    }

    private static void generateCheckOneFieldEligibleForQS(MethodVisitor mv, CacheClass cc, Class pojoClass, String javaPojoClassName, int slot, CacheField cacheField) throws Exception {
        //Leave ineligible, if child table is not empty
        if (cacheField.isChildTable()) {
            // Child tables are tested before the general collection case, so a child table must be
            // empty or null even when its elements are data types.
            generateCheckCollectionEmpty(mv, cacheField, pojoClass, javaPojoClassName, slot);
        } else if (cacheField.isCollection() && cacheField.isElementDatatype()) {
            //No-op
        } else if (cacheField.isCollection()) {
            generateCheckCollectionEmpty(mv, cacheField, pojoClass, javaPojoClassName, slot);
        } else if (cacheField.isPersistent()) {
            // A persistent reference must be null, or non-null with the slot 3 flag clear and an
            // id already known to the ObjectManager.
            generateCheckIdNotNull(mv, cacheField, pojoClass, javaPojoClassName, slot);
        } else if (cacheField.isSerial()) {
            generateCheckSerialEligibleForQS(mv, cacheField, pojoClass, javaPojoClassName, slot);
        }
    }

    private static void generateCheckSerialEligibleForQS(MethodVisitor mv, CacheField cacheField, Class pojoClass, String javaPojoClassName, int slot) throws Exception {
        CacheClass serialTypeClass = cacheField.getType();
        // The serial's POJO class is loaded through the outer POJO's loader, so both resolve in
        // the same loader.
        Class serialPojoType = Class.forName(serialTypeClass.getJavaPojoName(), true, pojoClass.getClassLoader());
        String javaSerialClassName = Type.getInternalName(serialPojoType);
        generateGetValue(mv, cacheField, pojoClass, javaPojoClassName, slot);

        // Slots 1 to 4 are the method's arguments and slot 5 is the scratch slot of the collection
        // and reference checks, so the nested pojo needs its own slot. A serial property is held
        // at slot+5, e.g. 6 for the top-level pojo, and its own fields are checked from there.
        mv.visitVarInsn(ASTORE, slot + 5);
        //If serial is null, leave eligible
        mv.visitVarInsn(ALOAD, slot + 5);
        // Each nesting level adds five, so a serial within a serial is held at slot 11; a null
        // serial jumps past all of its nested checks.
        Label lOverRet = new Label();
        mv.visitJumpInsn(IFNULL, lOverRet);
        //check fields of the serial
        generateCheckAllFieldsEligibleForQS(mv, serialTypeClass, serialPojoType, javaSerialClassName, slot + 5);
        mv.visitLabel(lOverRet);
    }

    /**
     * Reads the collection or map property into slot 5; null or empty lets execution continue, and
     * anything else returns false from eligibleForQuickSave. Collection is tested before Map, by
     * the property's declared type.
     */
    private static void generateCheckCollectionEmpty(MethodVisitor mv, CacheField cacheField, Class pojoClass, String javaPojoClassName, int slot) throws NoSuchFieldException {
        //Leave ineligible, if collection is not empty
        Class returnTypeClass = generateGetValue(mv, cacheField, pojoClass, javaPojoClassName, slot);

        mv.visitVarInsn(ASTORE, 5);
        mv.visitVarInsn(ALOAD, 5);
        Label lOverRet = new Label();
        mv.visitJumpInsn(IFNULL, lOverRet);

        mv.visitVarInsn(ALOAD, 5);
        if (Collection.class.isAssignableFrom(returnTypeClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/util/Collection");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Collection", "isEmpty", "()Z");
        } else if (Map.class.isAssignableFrom(returnTypeClass)) {
            mv.visitTypeInsn(CHECKCAST, "java/util/Map");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "isEmpty", "()Z");
        }
        mv.visitJumpInsn(IFNE, lOverRet);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        mv.visitLabel(lOverRet);
    }

    /**
     * Reads the reference into slot 5, and a null reference passes. A non-null one returns false
     * when the boolean in slot 3 is set; otherwise it passes only if getId, called on the
     * ObjectManager in slot 2, returns a non-null id.
     */
    private static void generateCheckIdNotNull(MethodVisitor mv, CacheField cacheField, Class pojoClass, String javaPojoClassName, int slot) throws NoSuchFieldException {
        generateGetValue(mv, cacheField, pojoClass, javaPojoClassName, slot);
        mv.visitVarInsn(ASTORE, 5);
        mv.visitVarInsn(ALOAD, 5);
        Label lOverRet = new Label();
        mv.visitJumpInsn(IFNULL, lOverRet);

        mv.visitVarInsn(ILOAD, 3);

        Label lNotProxy = new Label();
        mv.visitJumpInsn(IFEQ, lNotProxy);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        mv.visitLabel(lNotProxy);

        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD, 5);
        mv.visitMethodInsn(INVOKEINTERFACE, "com/privitec/ObjectManager", "getId", "(Ljava/lang/Object;)Ljava/io/Serializable;");
        mv.visitJumpInsn(IFNONNULL, lOverRet);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);

        mv.visitLabel(lOverRet);
    }

    /**
     * Pushes the value of a property of the POJO held in slot and returns the property's declared
     * Java type, through the getter when one exists and otherwise through the field; primitive
     * values are boxed.
     */
    private static Class generateGetValue(MethodVisitor mv, CacheField cacheField, Class pojoClass, String javaPojoClassName, int slot) throws NoSuchFieldException {
        String propertyName = cacheField.getJavaName();

        mv.visitVarInsn(ALOAD, slot);
        mv.visitTypeInsn(CHECKCAST, javaPojoClassName);

        Class returnTypeClass;

        Method getter = getGetter(pojoClass, propertyName, false);
        if (getter != null) {
            generateCallGetter(mv, javaPojoClassName, getter, 2);
            returnTypeClass = getter.getReturnType();
        } else {
            Field privateField = getField(pojoClass, propertyName);
            generateGetFieldValue(mv, javaPojoClassName, privateField, 2);
            returnTypeClass = privateField.getType();
        }
        return returnTypeClass;
    }

    /**
     * Finds the public getter of a property; for streams, the getter of property dataIn wins over
     * that of data, falling back to the plain property.
     */
    private static Method getGetter(Class pojoClass, String propertyName, boolean isStream)
    {
        Method getter = null;
        if (isStream)
            getter = getGetter(pojoClass, propertyName + "In");
        if (getter == null)
            getter = getGetter(pojoClass, propertyName);
        return getter;
    }

    /**
     * Asks ClassAnalizer for the getter name in its two forms, false then true, and returns the
     * first public no-argument method of that name, inherited ones included, or null.
     */
    private static Method getGetter(Class pojoClass, String propertyName) {
        Class[] argClasses = new Class[0];
        String propertyGetterName = ClassAnalizer.propertyName2GetterName(propertyName, false);
        Method getter = null;
        try {
            getter = pojoClass.getMethod(propertyGetterName, argClasses);
        } catch (NoSuchMethodException e) {
            propertyGetterName =  ClassAnalizer.propertyName2GetterName(propertyName, true);
            try {
                getter = pojoClass.getMethod(propertyGetterName,argClasses);
            } catch (NoSuchMethodException ee) {
                getter = null;
            }
        }
        return getter;
    }

    /**
     * Returns the public one-argument method named by ClassAnalizer for the property whose
     * parameter type equals the property's declared type, or null; a setter taking a wider or
     * boxed type is not found. Throws CacheException when the property has neither getter nor
     * field.
     */
    private static Method getSetter(Class pojoClass, String propertyName) throws NoSuchFieldException, CacheException {
        Class fieldType = getJavaType(pojoClass, propertyName, false);
        Class[] argClasses = new Class[]{fieldType};

        String propertySetterName = ClassAnalizer.propertyName2SetterName(propertyName);
        Method setter = null;
        try {
            setter = pojoClass.getMethod(propertySetterName,argClasses);
        } catch (NoSuchMethodException e) {
            setter = null;
        }
        return setter;
    }

    private static Field getField(Class pojoClass, String fieldName) throws NoSuchFieldException {
        // All field lookups in the generator go through PojoOperations.getPrivateField.
        return PojoOperations.getPrivateField(pojoClass, fieldName);
    }

    /**
     * Public because the helper's generated static initializer calls it; the checked exception
     * becomes NoSuchFieldError because the generated code declares no handler, and that error
     * aborts the helper's class initialization.
     */
    public static Field getFieldNoException(Class pojoClass, String fieldName) {
        try {
            return PojoOperations.getPrivateField(pojoClass, fieldName);
        } catch (NoSuchFieldException e) {
            throw new NoSuchFieldError(e.getMessage());
        }
    }

    /**
     * Returns the class named by className, loaded through PojoOperations.classForName, when the
     * declared type oType is abstract and a Collection or Map; concrete or other declared types
     * give null. Interfaces count as abstract, so a property declared as List qualifies.
     */
    private static Class abstractCollectionType(Class oType, String className) throws Exception
    {
        if (!Modifier.isAbstract(oType.getModifiers())) return null;
        if (!Collection.class.isAssignableFrom(oType) && !Map.class.isAssignableFrom(oType))
            return null;

        ClassLoader classLoader;
        // Names in com.selberix. resolve through this generator's loader. Other names resolve
        // through the loader that defined the abstract type.
        if (className.startsWith("com.selberix."))
            classLoader = PojoHelperGen.class.getClassLoader();
        else
            classLoader = oType.getClassLoader();
        return PojoOperations.classForName(className, classLoader);
    }

    /**
     * Names one non-public POJO field that needs a reflective handle: the owner in descriptor
     * form, ready for Type.getType, and the field name. equals and hashCode cover both parts, so
     * the set fieldData holds each pair once.
     */
    private static class FieldData {
        String className;
        String name;

        public FieldData(String className, String name) {
            // For example, the internal name a/b/Person becomes La/b/Person;.
            this.className = "L" + className + ";";
            this.name = name;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FieldData fieldData = (FieldData) o;

            if (className != null ? !className.equals(fieldData.className) : fieldData.className != null)
                return false;
            if (name != null ? !name.equals(fieldData.name) : fieldData.name != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (className != null ? className.hashCode() : 0);
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }

    private static class FieldComparator implements Comparator {
        public int compare(Object o, Object o1) {
            CacheField f1 = (CacheField)o;
            CacheField f2 = (CacheField)o1;
            // Subtracting the getII values gives ascending order.
            return f1.getII()-f2.getII();
        }
    }

    /**
     * Saves the class bytes under the generated directory in java.io.tmpdir, mirroring the package
     * path: a.b.Person$$$$Helper$$GeneratedByJalapeno goes to
     * tmpdir/generated/a/b/Person$$$$Helper$$GeneratedByJalapeno.class, and an existing file of
     * that name is replaced.
     */
    private static void writeClass(String className, byte[] code) throws IOException {
        String filePath = new File(System.getProperty("java.io.tmpdir"), "generated").getPath()
                + File.separator + className.replace('.',File.separatorChar);
        // The directory is the path before the last separator; mkdirs creates it together with any
        // missing parents.
        int sepIdx = filePath.lastIndexOf(File.separatorChar);
        new File(filePath.substring(0,sepIdx)).mkdirs();

        OutputStream out = new FileOutputStream(filePath+".class");
        out.write(code);
        out.close();
    }

}
