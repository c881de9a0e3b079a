/*
 * Wraps one metadata provider behind the property-mapping interface and keeps no other state.
 * Every property question passes through arg and then straight to the provider, so the answers,
 * including null, -1 or false, are the provider's own. DefaultMappingProvider receives the
 * descriptor unchanged, and any other provider receives the member unwrapped by
 * PersistentPropertyDescriptor.getMember.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.beans.PropertyDescriptor;
import java.util.Map;

/**
 * Asks one provider a property question in the form it expects: the reflection provider takes
 * the PropertyDescriptor, every other provider the Field or Method behind it.
 */
public class Java2DBPropertyMappingDelegator implements Java2DBPropertyMapping {

    private final Java2DBMapping mProvider;

    public Java2DBPropertyMappingDelegator(Java2DBMapping provider) {
        mProvider = provider;
    }

    public String getProviderName() {
        return mProvider.getClass().getName();
    }

    /**
     * A member that is not a PropertyDescriptor, such as a Field or Method, passes through as is.
     * getMember returns null for a descriptor with no field, getter or setter, and then the
     * descriptor itself is passed on instead of null.
     */
    private Object arg(Object member) {
        if (mProvider instanceof DefaultMappingProvider || !(member instanceof PropertyDescriptor))
            return member;
        Object m = PersistentPropertyDescriptor.getMember((PropertyDescriptor) member);
        return m == null ? member : m;
    }

    public String cacheFieldNameFor(Object member) {
        return mProvider.cacheFieldNameFor(arg(member));
    }

    public String cacheFieldTypeFor(Object member) {
        return mProvider.cacheFieldTypeFor(arg(member));
    }

    public int getPropertyKind(Object member) {
        return mProvider.getPropertyKind(arg(member));
    }

    public boolean isFetchTypeEager(Object member) {
        return mProvider.isFetchTypeEager(arg(member));
    }

    public CacheRelationshipInfo relationshipFor(Object member) {
        return mProvider.relationshipFor(arg(member));
    }

    public boolean isMemberTransient(Object member) {
        return mProvider.isMemberTransient(arg(member));
    }

    public Map getPropertyParameters(Object member) {
        return mProvider.getPropertyParameters(arg(member));
    }

    public boolean isPropertyRequired(Object member) {
        return mProvider.isPropertyRequired(arg(member));
    }

    public String sqlColumnNameFor(Object member) {
        return mProvider.sqlColumnNameFor(arg(member));
    }
}
