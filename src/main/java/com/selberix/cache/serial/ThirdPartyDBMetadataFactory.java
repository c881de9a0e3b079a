/*
 * Reads class metadata and related names from CACHE_SYS tables over one JDBC connection. The
 * statements are prepared once in the constructor and reused by every lookup. Each lookup binds
 * one name, reads the first column of the first matching row, and returns null when no row
 * matches. Byte results feed either the parent's SerialCacheClass path or JavaClassDef.open. The
 * statements are shared fields, so lookups on one instance must not overlap, and close must be the
 * last call.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.ProtoMetadataFactory;
import com.selberix.cache.util.ConnectionAnalyzer;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ThirdPartyDBMetadataFactory extends SerialMetadataFactory implements ProtoMetadataFactory
{
    private PreparedStatement mSysStatement = null;
    private PreparedStatement mGenStatement = null;
    private PreparedStatement mTblStatement = null;
    private PreparedStatement mSeqStatement = null;
    private PreparedStatement mViewMapStatement = null;
    /**
     * Product code taken from ConnectionAnalyzer; only the value 3 changes behaviour, when
     * metadata bytes are read.
     */
    int mProducType = 0;

    private static final String SYS_STATEMENT =
        "SELECT CLASS_METADATA FROM CACHE_SYS.LG_CLASSES WHERE CLASS_NAME = ?";
    private static final String GEN_STATEMENT =
        "SELECT CLASS_METADATA FROM CACHE_SYS.METADATA WHERE CLASS_NAME = ?";
    private static final String MD_BY_TABLE_STATEMENT =
        "SELECT CLASS_METADATA FROM CACHE_SYS.METADATA WHERE TABLE_NAME = ?";
    private static final String SEQ_STATEMENT =
        "SELECT CLASS_SEQUENCE FROM CACHE_SYS.METADATA WHERE CLASS_NAME = ?";
    /**
     * Not prepared here. It has two parameters: the first is compared with CLASS_JAVA_NAME, and
     * the second with CLASS_NAME, but only on rows whose Java name is null.
     */
    private static final String CLASS_STATEMENT =
        "SELECT CLASS_NAME FROM CACHE_SYS.METADATA WHERE CLASS_JAVA_NAME = ?  " +
        "OR (CLASS_JAVA_NAME IS NULL AND CLASS_NAME = ? )";

    private static final String VIEW_STATEMENT =
        "SELECT CLASS_BASE_TABLE FROM CACHE_SYS.HIERARCHY WHERE CLASS_VIEW = ?";

    /**
     * All five statements are prepared on conn, so conn must stay open for as long as the factory
     * is used.
     */
    public ThirdPartyDBMetadataFactory(SysDatabase db, Connection conn) throws SQLException
    {
        super(db);
        mSysStatement = conn.prepareStatement(SYS_STATEMENT);
        mGenStatement = conn.prepareStatement(GEN_STATEMENT);
        mTblStatement = conn.prepareStatement(MD_BY_TABLE_STATEMENT);
        mSeqStatement = conn.prepareStatement(SEQ_STATEMENT);
        mViewMapStatement = conn.prepareStatement(VIEW_STATEMENT);
        mProducType = ConnectionAnalyzer.getProductType (conn);
    }

    /**
     * Rows after the first are ignored.
     */
    public byte[] getSerialInfo(String className, PreparedStatement stat)
            throws SQLException
    {
        byte[] result = null;
        stat.setString(1, className);
        ResultSet rs = stat.executeQuery();
        if (rs.next())
        {
            // this product type returns the metadata as a Blob
            if (mProducType == 3) {
                Blob b = rs.getBlob(1);
                // Blob positions start at 1, so (1, length) copies the whole value.
                result = b.getBytes(1, (int) b.length());
            } else
                result = rs.getBytes(1);
        }
        rs.close();
        return result;
    }

    /**
     * Implements the parent's hook: plain class lookups go to LG_CLASSES, not METADATA.
     */
    public byte[] getSerialInfo(String className) throws SQLException
    {
        return getSerialInfo(className, true);
    }

    public byte[] getStaticDictionary() throws SQLException {
        return getSerialInfo("%Compiler.LG.StaticDictionary", true);
    }

    /**
     * Releases the prepared statements; no lookup may be made afterwards.
     */
    public void close()
    {
        try
        {
            mSysStatement.close();
            mGenStatement.close();
            mTblStatement.close();
            mSeqStatement.close();
            mViewMapStatement.close();
        }
        catch (SQLException ex) {}
    }

    /**
     * The stored bytes are decoded with the platform default charset and parsed as a decimal
     * integer; the bytes of "12" yield 12, and non-numeric text raises NumberFormatException.
     */
    public int getMDVersion() throws SQLException {
        byte [] versionData = getSerialInfo ("%Compiler.LG.___VERSION", true);
        String version = new String (versionData);
        return Integer.parseInt (version);
    }

    /**
     * @param className Cache class name
     * @param isGenerated - true to look the class up in CACHE_SYS.LG_CLASSES, false in CACHE_SYS.METADATA
     * @return byte array representing class metadata
     * @throws SQLException
     */
    public byte[] getSerialInfo(String className, boolean isGenerated)
        throws SQLException
    {
       return getSerialInfo(className, isGenerated ? mSysStatement : mGenStatement);
    }


    /**
     * Same decoding as getJavaClassDef, but the row is matched on TABLE_NAME in METADATA.
     */
    public JavaClassDef getJavaClassDefByTable(String tableName) throws CacheException {
        return getJavaClassDef (tableName, mTblStatement);
    }

    public JavaClassDef getJavaClassDef(String className) throws CacheException {
        return getJavaClassDef (className, mGenStatement);
    }

    /**
     * Wraps both SQL errors and a missing row in CacheException, then lets JavaClassDef.open
     * decode the bytes against mDB.
     */
    public JavaClassDef getJavaClassDef(String className, PreparedStatement statement)
            throws CacheException
    {
        byte[] classInfo;
        try
        {
            classInfo = getSerialInfo(className, statement);
        }
        catch (SQLException ex)
        {
            throw new CacheException(ex,
                                     "Failed to get metadata for cache class: " + className);
        }
        if (classInfo == null)
            throw new CacheException("Metadata for cache class: " + className + " not found");

        return (JavaClassDef) JavaClassDef.open(mDB, classInfo);
    }

    /**
     * Maps a view name to its base table through HIERARCHY; returns null when the view has no row.
     */
    public String getBaseTable(String classView) throws SQLException
    {
        String result = null;
        mViewMapStatement.setString(1, classView);
        ResultSet rs = mViewMapStatement.executeQuery();
        if (rs.next())
            result = rs.getString(1);
        rs.close();
        return result;
    }

    /**
     * Returns null both when the class has no row and when its CLASS_SEQUENCE column is SQL NULL.
     */
    public String getSequenceName(String className) throws SQLException
    {
        String result = null;
        mSeqStatement.setString(1, className);
        ResultSet rs = mSeqStatement.executeQuery();
        if (rs.next())
            result = rs.getString(1);
        rs.close();
        return result;
    }

    /**
     * Hands out only the SQL text; the caller prepares it and binds both parameters.
     */
    public static String getCacheClassForJavaClassSQL() {
        return CLASS_STATEMENT;
    }
}
