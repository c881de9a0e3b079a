package com.privitec.runtime.dynamic;

/**
 * A proxy POJO: an instance of a subclass of the POJO class whose state stays on the server until
 * it is first needed. Members read directly (fields) must be fetched first.
 */
public interface Shadow {

    /** copies the server state into this object; does nothing once done */
    void shadowObject_fetchData();
}
