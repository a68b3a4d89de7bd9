package com.tornerel.ads.core.api.ad.feedlist;

/**
 * One feed ad: the network's data for one item of a feed list.
 */
public class Feed<T> {
    /**
     * Kept as given; null is not rejected.
     */
    private final T data;

    public Feed(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
