package com.tornerel.ads.core.internal.adbase;

import android.os.SystemClock;

import com.tornerel.ads.core.api.listener.AdError;

import org.json.JSONObject;

/**
 * The load state of one adapter. Times are in ms.
 */
public class AdStatus {
    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int LOADED = 2;
    private static final int FAILED = 3;

    /**
     * In ms, like the other times.
     */
    private final int requestTimeOut;
    private final long expireTime;
    private final long retryInterval;
    private JSONObject statusConfig;
    private int state = IDLE;
    private boolean consumed;
    private long loadStartTime;
    private long loadedTime;
    private long failedTime;
    private AdError error;

    /**
     * @param expireTime    how long a loaded ad stays ready; 0 or less: it never expires
     * @param retryInterval how long after a failure the next load may start
     */
    public AdStatus(int requestTimeOut, long expireTime, long retryInterval) {
        this.requestTimeOut = requestTimeOut;
        this.expireTime = expireTime;
        this.retryInterval = retryInterval;
    }

    public void setStatusConfig(JSONObject statusConfig) {
        this.statusConfig = statusConfig;
    }

    public void setLoading() {
        state = LOADING;
        // Each new load clears consumed, so the earlier ad's use does not carry over.
        consumed = false;
        loadStartTime = now();
    }

    public void setLoaded() {
        state = LOADED;
        consumed = false;
        loadedTime = now();
    }

    /**
     * Loaded with no load asked for.
     */
    public void setAutoLoaded() {
        // Setting loading first stamps loadStartTime, so the load's spent time comes out near 0.
        setLoading();
        setLoaded();
    }

    public void setLoadFailed(AdError error) {
        // consumed is left as it was, and canLoad reads it for a failed load.
        state = FAILED;
        failedTime = now();
        this.error = error;
    }

    public void setConsumed() {
        consumed = true;
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isReady() {
        // E.g. loaded at 1000 with expireTime 3000: ready up to 4000, expired from 4001.
        return state == LOADED && !consumed && !isExpired();
    }

    public boolean canLoad() {
        switch (state) {
            case LOADING:
                // A pending load may restart after requestTimeOut, e.g. started at 0 with 10000:
                // allowed from 10001.
                return now() - loadStartTime > requestTimeOut;
            case LOADED:
                return consumed || isExpired();
            case FAILED:
                // The default retryInterval of 0 allows a retry at once.
                return consumed || now() - failedTime >= retryInterval;
            default:
                // IDLE: nothing has been loaded yet.
                return true;
        }
    }

    private boolean isExpired() {
        return expireTime > 0 && now() - loadedTime > expireTime;
    }

    public boolean isLoadStarted() {
        return state != IDLE;
    }

    /**
     * A load has finished when it loaded, failed, or has been pending for its requestTimeOut.
     */
    public boolean isLoadFinished() {
        // Uses >= where canLoad uses >, so at exactly requestTimeOut a load counts as finished but
        // may not restart yet.
        return state == LOADED || state == FAILED
                || state == LOADING && now() - loadStartTime >= requestTimeOut;
    }

    public long getLoadSuccessSpentTime() {
        // Only meaningful after setLoaded, e.g. started at 500, loaded at 1700: 1200.
        return loadedTime - loadStartTime;
    }

    public long getLoadFailedSpentTime() {
        return failedTime - loadStartTime;
    }

    private static long now() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so expiry
        // and retry times hold.
        return SystemClock.elapsedRealtime();
    }
}
