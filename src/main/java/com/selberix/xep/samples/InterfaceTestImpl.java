package com.selberix.xep.samples;

/**
 * Sample implementation of InterfaceTest, the class SamplesInterfaceResolver names for it.
 */
public class InterfaceTestImpl implements InterfaceTest {
}
