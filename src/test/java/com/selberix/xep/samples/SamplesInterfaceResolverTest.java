/*
 * Checks that SamplesInterfaceResolver names InterfaceTestImpl for a field typed InterfaceTest and
 * returns null for a field typed Object.
 */
package com.selberix.xep.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.selberix.xep.InterfaceResolver;

public class SamplesInterfaceResolverTest {

    @Test
    public void namesTheImplementationForFieldsOfInterfaceTest() {
        InterfaceResolver r = new SamplesInterfaceResolver();
        assertEquals(InterfaceTestImpl.class, r.getImplementationClass(Object.class, "f", InterfaceTest.class));
        assertNull(r.getImplementationClass(Object.class, "f", Object.class));
    }
}
