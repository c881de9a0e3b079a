package com.privitec;

/**
 * Policies of an object manager. Each setter returns the value it replaces.
 * <ul>
 * <li>fetch policy: the low four bits are the fetch policy, bits 4 to 7 the save policy (0x10:
 * copy saved objects back from the server); a part that is 0 is left as it is;</li>
 * <li>access method: 256 generated helpers (ASM), 512 generated helpers without ASM, 1024
 * reflection;</li>
 * <li>client cache type: 16 weak, 32 strong, 0 from the system property;</li>
 * <li>class loader of the POJO classes.</li>
 * </ul>
 */
public interface Settings {

    int getFetchPolicy();

    /**
     * Example: 0x13 sets fetch policy 3 and save policy 0x10. 0x03 changes only the fetch policy
     * and keeps the save policy.
     */
    int setFetchPolicy(int policy);

    int getAccessMethod();

    int setAccessMethod(int method);

    int getClientCacheType();

    int setClientCacheType(int type);

    ClassLoader getClassLoader();

    void setClassLoader(ClassLoader loader);
}
