/*
 * Resolves an interface-typed field to InterfaceTestImpl when its owning class is InterfaceTest,
 * and returns null for every other class or field.
 */
package com.selberix.xep.samples;

import com.selberix.xep.InterfaceResolver;

public class SamplesInterfaceResolver implements InterfaceResolver{
    public Class<?> getImplementationClass(Class pojoClass, String fieldName, Class<?> thePOJOClassIsAMemberOrNull) {
        if(thePOJOClassIsAMemberOrNull == InterfaceTest.class) {
            return InterfaceTestImpl.class;
        }
        return null;
    }
}
