/*
 * Reads one primary key or unique constraint record, reached through JavaTableDef's PrimaryKey and
 * Constraints, using the slot-based accessors of LGObject with one static slot per property.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaConstraintDef, a primary key or unique constraint of a table.
 * The format is described on {@link JavaClassDef}.
 */
public class JavaConstraintDef extends LGObject {

    private static int ii_ConstraintData, ii_Runnable, ii_ConstraintSQLName,
            ii_ConstraintObjectName;

    public JavaConstraintDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    /**
     * The elements are column numbers held as strings, so parse them before comparing with
     * JavaColumnDef.getcolNumber.
     */
    public List getConstraintData() throws CacheException {
        return (List) collection(ii_ConstraintData, "ConstraintData");
    }

    /**
     * This is read as an int, while JavaIndexDef reads its own Runnable as a boolean.
     */
    public int getRunnable() throws CacheException {
        return number(ii_Runnable, "Runnable");
    }

    public String getConstraintSQLName() throws CacheException {
        return string(ii_ConstraintSQLName, "ConstraintSQLName");
    }

    public String getConstraintObjectName() throws CacheException {
        return string(ii_ConstraintObjectName, "ConstraintObjectName");
    }
}
