package Shop;

import com.selberix.cache.CacheObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;

/** The projection of server class Shop.Customer (table "Shop"."Customer"), as generated proxies are. */
public class Customer extends Persistent {
    /**
     * Wraps an object already held by the server; the superclass may throw CacheException.
     */
    public Customer(CacheObject o) throws CacheException {
        super(o);
    }
}
