package com.selberix.objects;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * A %Status value as its bytes. Success is a number other than 0, as text (normally "1").
 * An error is the text "0 " followed by the bytes of a list with one item per error, each item a
 * list of the error code (int) and the error text (string); e.g. "0 " + $lb($lb(5001,"No name")).
 * The first error gives the code, the texts of all errors are joined with "; ".
 */
public class StatusCode {
    private final byte[] mBytes;
    /**
     * The defaults describe success, which is what null or empty bytes give.
     */
    private int mCode = 1;
    private String mText = "";
    private boolean mError;

    public StatusCode(byte[] status) {
        mBytes = status;
        if (status == null || status.length == 0)
            return;
        // An error is "0" alone or "0 " plus the list; "05" is read as the number 5, and "0.5" as
        // success with code 0.
        if (status[0] == '0' && (status.length == 1 || status[1] == ' ')) {
            mError = true;
            mCode = 0;
            // Bare "0" or "0 " carries no list: an error with code 0 and empty text.
            if (status.length > 2)
                parseErrors(status);
            return;
        }
        try {
            // Parsed as a double so "1.0" works, then truncated, e.g. "2.7" gives 2; text that is
            // not a number counts as success with code 1.
            mCode = (int) Double.parseDouble(new String(status, "ISO-8859-1").trim());
        } catch (Exception e) {
            mCode = 1;
        }
    }

    /**
     * An error status with one error.
     */
    public StatusCode(int code, String text) {
        Object error = SysListProxy.createSysList(new ConnectionInfo());
        Object errors = SysListProxy.createSysList(new ConnectionInfo());
        try {
            SysListProxy.setInteger(error, code);
            SysListProxy.setString(error, text);
            // The error goes inside an outer list, the layout parseErrors reads: one item per
            // error.
            SysListProxy.setSysList(errors, error);
        } catch (SQLException e) {
            throw new IllegalArgumentException("Can not make a status of " + text, e);
        }
        byte[] list = SysListProxy.getBinaryData(errors);
        // Two bytes for the "0 " prefix, then the list bytes.
        mBytes = new byte[list.length + 2];
        mBytes[0] = '0';
        mBytes[1] = ' ';
        System.arraycopy(list, 0, mBytes, 2, list.length);
        mError = true;
        mCode = code;
        mText = text;
    }

    private void parseErrors(byte[] status) {
        byte[] data = new byte[status.length - 2];
        System.arraycopy(status, 2, data, 0, data.length);
        StringBuffer text = new StringBuffer();
        try {
            Object errors = SysListProxy.createSysList(data, new ConnectionInfo());
            // i counts list items, so only the first item can set mCode; if that item is null,
            // mCode stays 0.
            for (int i = 0; !SysListProxy.atEnd(errors); i++) {
                Object error = SysListProxy.getSysList(errors);
                if (error == null)
                    continue;
                int code = SysListProxy.getInteger(error);
                if (i == 0)
                    mCode = code;
                if (text.length() > 0)
                    text.append("; ");
                // An error without a text is shown as "ERROR #" and its code.
                text.append(SysListProxy.atEnd(error) ? "ERROR #" + code : SysListProxy.getString(error));
            }
        } catch (SQLException e) {
            try {
                // Unreadable list bytes: the raw text after "0 " becomes the message, and mCode
                // keeps whatever was read before.
                text.append(new String(data, "ISO-8859-1"));
            } catch (UnsupportedEncodingException x) {
                text.append(new String(data));
            }
        }
        mText = text.toString();
    }

    public byte[] getBytes() {
        return mBytes;
    }

    /**
     * The number of a success status, the first error code of an error.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * The error texts, "" for success.
     */
    public String getText() {
        return mText;
    }

    public boolean isError() {
        return mError;
    }

    public String toString() {
        return mError ? "ERROR #" + mCode + ": " + mText : "OK";
    }
}
