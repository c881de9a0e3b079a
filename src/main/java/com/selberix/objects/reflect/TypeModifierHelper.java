package com.selberix.objects.reflect;

/**
 * Tests on type modifiers (TypeModifiers) and client type ids.
 * <p>
 * A client type id tells how a value is passed to and from the server: 0 unknown, 4 an object
 * (oref), any other positive id a datatype value.
 */
public final class TypeModifierHelper implements TypeModifiers {
    /** client type id of an object passed by oref */
    public static final int CLIENT_TYPE_OBJECT = 4;

    private TypeModifierHelper() {
    }

    public static boolean isCollection(int typeModifiers) {
        // A relationship sets ARRAY, so it counts as a collection here; a stream alone does not.
        return (typeModifiers & (ARRAY | LIST)) != 0;
    }

    public static boolean isList(int typeModifiers) {
        return (typeModifiers & LIST) != 0;
    }

    public static boolean isDatatype(int typeModifiers) {
        return (typeModifiers & DATATYPE) != 0;
    }

    /**
     * Tests only PERSISTENT_BIT, not the OBJECT bit that the PERSISTENT constant also includes.
     */
    public static boolean isPersistent(int typeModifiers) {
        return (typeModifiers & PERSISTENT_BIT) != 0;
    }

    public static boolean isSerial(int typeModifiers) {
        return (typeModifiers & SERIAL_BIT) != 0;
    }

    /**
     * Whether a value of the client type is a literal. An object passed by oref is a literal only
     * inside a call (argOutsideMode false), where the oref is a plain number.
     */
    public static boolean isPrimitive(int clientTypeId, boolean argOutsideMode) {
        // 0 (unknown) and negative ids are never literals.
        if (clientTypeId <= 0)
            return false;
        // e.g. id 4 gives false when argOutsideMode is true and true when it is false; id 7 gives
        // true either way.
        return clientTypeId != CLIENT_TYPE_OBJECT || !argOutsideMode;
    }
}
