package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.MessageListener;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Reads the parts of a server reply that are not object data. Their layout:
 * <pre>
 * error section (E)    int code; str text when code != 0      (code 0: no error)
 * result section (R)   int nMessages; nMessages x str message  (console output of the call)
 *                      then an error section
 * closing section      a result section (reply of B1)
 * return values        one item for the return value (undefined when there is none), then one
 *                      item for each by-reference argument, in the order of the byRef list
 * </pre>
 * In protocol 1 (5.05) the return values are the items of the nested list that starts the reply;
 * in protocol 2 they follow the cache section. An object (return value with an object return,
 * or by-reference argument whose holder is of type 512 or 1026) is a string "oref@Class", empty
 * for none; the client counts one server reference for each object so received.
 * <p>
 * Messages go to the database's message listeners; an error becomes a CacheException with the
 * server's code and text.
 */
class ServerOutputProcessor {

    private JBindDatabase mDB;

    ServerOutputProcessor(JBindDatabase db) {
        mDB = db;
    }

    /** Reads a result section; throws its error. */
    void evalResultList(Object reply) throws CacheException {
        CacheException e = readResult(reply);
        if (e != null)
            throw e;
    }

    /** Reads an error section; throws its error. */
    void evalServerErrors(Object reply) throws CacheException {
        CacheException e = readError(reply);
        if (e != null)
            throw e;
    }

    /** Reads the closing section of a B1 reply; its error is added to the exceptions. */
    void evalClosingErrros(Object reply, Vector exceptions) {
        try {
            // A failure to read the section is collected like a server error, so this method never
            // throws and the remaining exceptions can still be gathered.
            CacheException e = readResult(reply);
            if (e != null)
                exceptions.add(e);
        } catch (CacheException x) {
            exceptions.add(x);
        }
    }

    /**
     * Return values in protocol 1: the nested return list.
     */
    Dataholder[] evalMethodReturn505(Object retList, Dataholder[] args, int[] byRef, boolean objReturn,
            String errMsg) throws CacheException {
        return readReturn(retList, args, byRef, objReturn, false, errMsg);
    }

    /**
     * Return values in protocol 2: read from the reply after its cache section.
     */
    Dataholder[] evalMethodReturnA(Object reply, Dataholder[] args, int[] byRef, int returnMode, String errMsg)
            throws CacheException {
        // Only returnMode 1 reads the return value as an object; every other mode reads it as a
        // plain item.
        return readReturn(reply, args, byRef, returnMode == 1, true, errMsg);
    }

    private Dataholder[] readReturn(Object list, Dataholder[] args, int[] byRef, boolean objReturn,
            boolean tempMap, String errMsg) throws CacheException {
        // Slot 0 holds the return value and slot i + 1 the argument named by byRef[i]. An empty
        // byRef gives a one-slot array.
        Dataholder[] ret = new Dataholder[byRef.length + 1];
        try {
            // The return item is read even when the method has none (it is then undefined), so
            // that the by-reference items that follow stay aligned.
            ret[0] = objReturn ? mDB.getServerObject(list, tempMap)
                    : new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(list));
            for (int i = 0; i < byRef.length; i++) {
                // byRef holds argument positions counted from 1. A position outside args is read
                // as a plain item.
                int pos = byRef[i] - 1;
                int type = (pos >= 0 && pos < args.length) ? args[pos].getType() : 0;
                // Object holders are read as "oref@Class" strings through getServerObject, which
                // also counts the server reference.
                if (type == Dataholder.OREF || type == Dataholder.OBJECT)
                    ret[i + 1] = mDB.getServerObject(list, tempMap);
                else
                    ret[i + 1] = new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(list));
            }
        } catch (SQLException e) {
            throw new SystemError(e, errMsg);
        }
        return ret;
    }

    /** Reads messages and error of a result section; returns the error, if any. */
    private CacheException readResult(Object reply) throws CacheException {
        try {
            // The message count comes first. With 0 no strings are read, but the error section is
            // still read below.
            int n = SysListProxy.getInteger(reply);
            for (int i = 0; i < n; i++) {
                String message = SysListProxy.getString(reply);
                for (Iterator it = mDB.messageListneres(); it.hasNext();) {
                    Object listener = it.next();
                    // Listeners that are not MessageListeners are skipped rather than cast.
                    if (listener instanceof MessageListener)
                        ((MessageListener) listener).messageReceived(message);
                }
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to read server output");
        }
        return readError(reply);
    }

    private static CacheException readError(Object reply) throws CacheException {
        try {
            int code = SysListProxy.getInteger(reply);
            // Code 0 carries no text. Reading a string here would consume the start of the next
            // section.
            if (code == 0)
                return null;
            return new CacheException(SysListProxy.getString(reply), code);
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to read server errors");
        }
    }
}
