package Shop;

import com.selberix.cache.CacheObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;

/** The projection of serial class Shop.Address (ROW domain "Shop"."Address"). */
public class Address extends SerialObject {
    /**
     * Wraps an object already held by the server; the superclass may throw CacheException.
     */
    public Address(CacheObject o) throws CacheException {
        super(o);
    }
}
