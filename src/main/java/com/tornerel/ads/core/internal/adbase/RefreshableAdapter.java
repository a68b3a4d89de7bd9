package com.tornerel.ads.core.internal.adbase;

/**
 * An adapter whose ad reloads itself every refresh interval.
 */
public interface RefreshableAdapter {

    /**
     * A plain int; no range is enforced here.
     */
    int getRefreshInterval();

    void setRefreshInterval(int refreshInterval);
}
