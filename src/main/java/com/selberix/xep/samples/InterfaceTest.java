package com.selberix.xep.samples;

/**
 * Sample interface: fields it owns are given InterfaceTestImpl by SamplesInterfaceResolver.
 */
public interface InterfaceTest {
}
