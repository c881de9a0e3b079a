package com.privitec.runtime;

import com.privitec.ObjectManager;

import java.io.Serializable;

/**
 * Field access to the POJOs of one server class, by the property index (ii) of the server class:
 * generated per class (PojoHelperGen) or done by reflection (JalapenoReflectionHelper).
 */
public interface JalapenoHelperInterface {

    /**
     * Reads the property with the server class's internal index ii, which is not a position among
     * the POJO's Java members.
     */
    Object get(Object pojo, int ii) throws Exception;

    void set(Object pojo, int ii, Object value) throws Exception;

    /** the id held by the POJO itself, null when it holds none */
    Serializable getPojoId(Object pojo) throws Exception;

    /** false when the POJO has no member to hold its id */
    boolean setPojoId(Object pojo, Serializable id) throws Exception;

    /**
     * Reads the POJO's version property, as named by the server class.
     */
    Object getVersionProperty(Object pojo) throws Exception;

    void setVersionProperty(Object pojo, Object version) throws Exception;

    /** whether the POJO class has a member holding its id */
    boolean hasIdPlaceholder() throws Exception;

    /** the objects the POJO refers to; with backrefs the inverse members of relationships are set */
    Dependency prepareDependency(Object pojo, ObjectManager om, boolean backrefs) throws Exception;

    /** which of the referred objects are not stored yet, and which of those are required */
    void calculateDependency(Object pojo, Dependency dep, ObjectManager om) throws Exception;

    /** whether the POJO can be saved without saving the objects it refers to */
    boolean eligibleForQuickSave(Object pojo, ObjectManager om, boolean forbidReferences, boolean requiredOnly) throws Exception;

    /**
     * The Java type of the POJO member that holds property ii.
     */
    Class getJavaType(int ii) throws Exception;

    /**
     * Creates an empty POJO of the class this helper serves.
     */
    Object newInstance() throws Exception;

    /** the best candidate key built from the POJO's members, null when it can not be built */
    Object getPrimaryKey(Object pojo) throws Exception;
}
