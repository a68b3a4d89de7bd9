/*
 * Declares the mediator contract over one adapter type T. The caller sets the unit's listeners,
 * start begins loading, and ready adapters are then read one or all at a time until destroy.
 * updateAdUnit replaces the unit's config, and getLineItem finds a configured line item by its id.
 */
package com.tornerel.ads.core.internal.mediation;

import com.tornerel.ads.core.internal.adbase.AdAdapter;
import com.tornerel.ads.core.internal.config.model.AdUnit;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.listener.AdListener2;
import com.tornerel.ads.core.internal.listener.MediatorListener;

import java.util.List;

/**
 * Loads an ad unit's line items through their adapters and tells the app.
 */
public abstract class BaseMediator<T extends AdAdapter> {

    public abstract boolean isLoading();

    public abstract void updateAdUnit(AdUnit newAdUnit);

    public abstract void setAppListener(MediatorListener listener);

    public abstract void setInternalListener(AdListener2 listener);

    public abstract void start();

    public abstract boolean hasReadyAd();

    public abstract T getReadyAd();

    public abstract List<T> getAllReadyAds();

    public abstract void destroy();

    public abstract LineItem getLineItem(String id);
}
