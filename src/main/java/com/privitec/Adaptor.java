package com.privitec;

import java.lang.reflect.Member;

/**
 * User conversion between the value of a POJO member and the value stored in the database. The
 * object manager asks its adaptors in turn; the first that accepts a value converts it.
 */
public interface Adaptor {

    /** whether this adaptor converts the stored value read for the member of the expected type */
    boolean acceptToRetrieve(Member member, Class expected, Object storedValue);

    Object fromStoredValue(Member member, Object storedValue);

    /** whether this adaptor converts the member's value (of the given type) before it is stored */
    boolean acceptToStore(Member member, Class type, Object value);

    Object toStoredValue(Member member, Object value);
}
