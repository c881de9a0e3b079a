package com.selberix.EJB.objects;

/**
 * An EJB-side object that stands for a server object (see EJBFactory).
 */
public interface CacheGeneratedEJBObject {
}
