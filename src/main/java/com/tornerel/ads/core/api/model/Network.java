/*
 * Ad networks a line item can name, each with a numeric id.
 */
package com.tornerel.ads.core.api.model;

public enum Network {
    DSPMOB(1),
    OTHER(0);

    private final int networkId;

    Network(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }
}
