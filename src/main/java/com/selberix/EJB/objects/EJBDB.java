package com.selberix.EJB.objects;

import com.selberix.objects.Database;

import java.io.Serializable;

/**
 * The database an EJB works on.
 */
public class EJBDB implements Serializable {

    /**
     * Not serialized. A deserialized EJBDB has db null and must be given a database again before
     * it is used.
     */
    public transient Database db;

    public EJBDB(Database db) {
        this.db = db;
    }
}
