/*
 * Stand-in for the Tapsell ad request options (Tapsell SDK, not served): keeps the cache type.
 */
package ir.tapsell.sdk;

public class TapsellAdRequestOptions {

    private int cacheType;

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }
}
