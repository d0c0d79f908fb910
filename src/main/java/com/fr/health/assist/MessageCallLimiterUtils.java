/*
 * Guards repeated actions with token limiters keyed by a string. Each check sets up the limiter
 * for its key with ONE_TIME, duration and timeUnit on first use, then reports whether a token
 * could be taken. The plain pair of methods uses the client from FineCollections, and the
 * standalone pair uses a single StandaloneCollectionsClient held statically by this class.
 */
package com.fr.health.assist;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCollectionClient;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.standalone.client.StandaloneCollectionsClient;

import java.util.concurrent.TimeUnit;

public class MessageCallLimiterUtils {

    private static final int ONE_TIME = 1;

    private static final FineCollectionClient STANDALONE_COLLECTIONS_CLIENT = new StandaloneCollectionsClient();

    /**
     * 限制频繁调用
     *
     * @param key
     * @param timeUnit
     * @param duration
     */
    public static boolean callFreqCheck(String key, TimeUnit timeUnit, long duration) {

        FineTokenLimiter limiter = FineCollections.getInstance().getClient().getTokenLimiter(key);
        // Setup happens only on first use of a key, so a different duration passed later is
        // ignored until the matching reset method is called.
        if (!limiter.isInit()) {
            limiter.setLimiter(ONE_TIME, duration, timeUnit);
        }
        // true means the caller may proceed; false means the limiter had no token left for this
        // key.
        if (limiter.tryAcquire()) {
            return true;
        }
        return false;
    }

    /**
     * 重置频繁调用
     *
     * @param key
     * @param timeUnit
     * @param duration
     */
    public static void resetFreqCheck(String key, TimeUnit timeUnit, long duration) {
        FineTokenLimiter limiter = FineCollections.getInstance().getClient().getTokenLimiter(key);
        // Unlike the check, this reconfigures the limiter unconditionally, which is how a new
        // duration takes effect.
        limiter.resetLimiter(ONE_TIME, duration, timeUnit);
    }


    /**
     * 控制独立服务每个节点只发一次消息
     *
     * @param key
     * @param timeUnit
     * @param duration
     */
    public static boolean callStandaloneFreqCheck(String key, TimeUnit timeUnit, long duration) {

        FineTokenLimiter limiter = STANDALONE_COLLECTIONS_CLIENT.getTokenLimiter(key);
        if (!limiter.isInit()) {
            limiter.setLimiter(ONE_TIME, duration, timeUnit);
        }
        if (limiter.tryAcquire()) {
            return true;
        }
        return false;
    }

    /**
     * 重置独立服务控制
     *
     * @param key
     * @param timeUnit
     * @param duration
     */
    public static void resetStandaloneFreqCheck(String key, TimeUnit timeUnit, long duration) {
        FineTokenLimiter limiter = STANDALONE_COLLECTIONS_CLIENT.getTokenLimiter(key);
        limiter.resetLimiter(ONE_TIME, duration, timeUnit);
    }
}
