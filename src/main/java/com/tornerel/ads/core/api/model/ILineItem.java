package com.tornerel.ads.core.api.model;

/**
 * A line item of an ad unit, as adapters and apps see it.
 */
public interface ILineItem {

    /**
     * The "id" from the line item's config.
     */
    String getId();

    /**
     * The line item's config, as JSON text.
     */
    String getParams();
}
