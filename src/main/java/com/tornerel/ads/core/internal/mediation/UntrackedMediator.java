package com.tornerel.ads.core.internal.mediation;

import com.tornerel.ads.core.internal.adbase.AdAdapter;
import com.tornerel.ads.core.internal.config.model.AdUnit;

/**
 * A mediator whose unit requests are not tracked.
 */
public class UntrackedMediator<T extends AdAdapter> extends AdMediator<T> {

    /**
     * Adds no behaviour of its own; all loading and reporting is AdMediator's.
     */
    public UntrackedMediator(AdUnit adUnit, AdapterFactory adapterFactory) {
        super(adUnit, adapterFactory);
    }
}
