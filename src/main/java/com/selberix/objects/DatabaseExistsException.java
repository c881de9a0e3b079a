package com.selberix.objects;

/**
 * A Database is already open on the connection; the job id is the server process, "0" if unknown.
 */
public class DatabaseExistsException extends CacheException {

    /**
     * The job id is used only in the message text.
     */
    public DatabaseExistsException(String jobId) {
        super("Database already exists for the connection to server process " + jobId);
    }
}
