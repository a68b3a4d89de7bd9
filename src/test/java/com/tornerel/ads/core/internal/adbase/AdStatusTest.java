/*
 * Unit tests for AdStatus, timed only by Robolectric's looper clock. The constructor takes a
 * request timeout, an expiry (0 means never) and a retry interval, in that order; each test varies
 * one of them.
 */
package com.tornerel.ads.core.internal.adbase;

import static com.tornerel.ads.core.AdTestKit.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tornerel.ads.core.api.listener.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdStatusTest {

    @Test
    public void aPendingLoadEndsAndStopsBlockingLoadsAtItsRequestTimeOut() {
        AdStatus status = new AdStatus(1000, 0, 0);
        assertTrue(status.canLoad());
        assertFalse(status.isLoadStarted());

        status.setLoading();
        idleFor(999);
        assertTrue(status.isLoading());
        assertTrue(status.isLoadStarted());
        assertFalse(status.isLoadFinished());
        // At exactly the timeout the load counts as finished but still blocks new loads; one
        // millisecond later loading is allowed again.
        idleFor(1);
        assertTrue(status.isLoadFinished());
        assertFalse(status.canLoad());
        idleFor(1);
        assertTrue(status.canLoad());

        // A success after the timeout is still accepted, and its spent time of 1001 ms counts from
        // setLoading.
        status.setLoaded();
        assertTrue(status.isLoadFinished());
        assertEquals(1001, status.getLoadSuccessSpentTime());
    }

    @Test
    public void aLoadedAdIsReadyUntilItExpiresOrIsConsumed() {
        AdStatus status = new AdStatus(1000, 5000, 0);
        status.setLoading();
        status.setLoaded();
        // The ad is ready through exactly 5000 ms after loading; at 5001 ms it has expired and a
        // new load is allowed.
        idleFor(5000);
        assertTrue(status.isReady());
        assertFalse(status.canLoad());
        idleFor(1);
        assertFalse(status.isReady());
        assertTrue(status.canLoad());

        // setAutoLoaded makes it ready again, and setConsumed ends readiness and frees loading.
        status.setAutoLoaded();
        assertTrue(status.isReady());
        status.setConsumed();
        assertFalse(status.isReady());
        assertTrue(status.canLoad());

        AdStatus neverExpires = new AdStatus(1000, 0, 0);
        // setLoaded works without a prior setLoading, and an expiry of 0 keeps the ad ready a day
        // later.
        neverExpires.setLoaded();
        idleFor(24 * 3600 * 1000L);
        assertTrue(neverExpires.isReady());
    }

    @Test
    public void aFailedLoadMayRetryAfterTheRetryInterval() {
        AdStatus status = new AdStatus(1000, 0, 2000);
        status.setLoading();
        idleFor(300);
        // Failing at 300 ms gives a spent time of 300; another load is allowed exactly 2000 ms
        // after the failure, at 2300 ms.
        status.setLoadFailed(AdError.TIMEOUT());
        assertEquals(300, status.getLoadFailedSpentTime());
        assertTrue(status.isLoadFinished());
        assertFalse(status.isReady());

        idleFor(1999);
        assertFalse(status.canLoad());
        idleFor(1);
        assertTrue(status.canLoad());
    }
}
