package Shop;

import com.selberix.cache.CacheObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;

/** The projection of server class Shop.Purchase (table "Shop"."Purchase"), as generated proxies are. */
public class Purchase extends Persistent {
    /**
     * Wraps an object already held by the server; the superclass may throw CacheException.
     */
    public Purchase(CacheObject o) throws CacheException {
        super(o);
    }
}
