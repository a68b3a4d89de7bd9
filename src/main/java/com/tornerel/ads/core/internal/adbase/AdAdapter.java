package com.tornerel.ads.core.internal.adbase;

import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.listener.MediatorListener;

/**
 * One line item's ad, as the mediator drives it.
 */
public abstract class AdAdapter {

    public abstract void updateLineItem(ILineItem lineItem);

    /**
     * The line item whose ad is ready.
     */
    public abstract ILineItem getReadyLineItem();

    /**
     * The mediator's listener, which receives this adapter's events.
     */
    public abstract void setAdListener(MediatorListener listener);

    /**
     * @return true when a load was started
     */
    public abstract boolean innerLoadAd();

    /**
     * Whether a load may start now, e.g. not while one is pending within its timeout.
     */
    public abstract boolean innerCanLoad();

    public abstract boolean innerIsReady();

    public abstract AdStatus getStatus();

    /**
     * Releases the adapter's ad; the adapter is not reused after this.
     */
    public abstract void innerDestroy();
}
