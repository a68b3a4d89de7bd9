package com.tornerel.ads.core.internal.mediation;

import android.content.Context;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.adbase.AdAdapter;
import com.tornerel.ads.core.internal.config.model.LineItem;

/**
 * Builds the adapter that a line item names, through its public (Context, ILineItem)
 * constructor, with the SDK's context.
 */
public class AdapterFactory {
    private static final String TAG = "AdapterFactory";

    /**
     * @return the adapter, or null when it can't be built
     */
    public AdAdapter createAdapter(LineItem lineItem) {
        try {
            // The named class needs a public constructor taking exactly (Context, ILineItem); a
            // missing class or constructor ends in the catch.
            return (AdAdapter) Class.forName(lineItem.getClassName())
                    .getConstructor(Context.class, ILineItem.class)
                    .newInstance(TorneRelAds.getDefault().getContext(), lineItem);
        } catch (Exception | LinkageError e) {
            // LinkageError also covers a class that is found but can't be loaded; either way the
            // caller gets null.
            LogUtil.e(TAG, "Create Adapter " + lineItem.getClassName() + " Failed: " + e);
        }
        return null;
    }
}
