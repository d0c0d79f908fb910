package com.fr.collections.api;

import java.util.concurrent.TimeUnit;

/**
 * Hands out at most a set number of permits per period.
 */
public interface FineTokenLimiter {

    /**
     * False until setLimiter or resetLimiter has configured it.
     */
    boolean isInit();

    /**
     * Configures the limiter unless it is configured already.
     */
    void setLimiter(int permits, long duration, TimeUnit unit);

    /**
     * Takes a permit if one is free, without waiting.
     */
    boolean tryAcquire();

    /**
     * Configures the limiter anew and refills its permits.
     */
    void resetLimiter(int permits, long duration, TimeUnit unit);
}
