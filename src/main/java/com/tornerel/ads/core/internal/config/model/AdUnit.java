/*
 * Parses an ad unit's JSON once in the constructor into fixed settings and a list of line items,
 * each built with the unit so it can copy the unit's id, name and type. Missing required keys (id,
 * adType, lineItems, and each item's id and className) throw JSONException; optional ones fall
 * back to defaults.
 */
package com.tornerel.ads.core.internal.config.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad unit, built from its JSON config, which holds its line items:
 * {"id", "name", "adType", "loadLimit", "sortMode", "loadOrder", "useCacheFirst",
 * "reuseAdapter", "lineItems": [...]}
 */
public class AdUnit {
    private final String id;
    private final String name;
    private final String adTypeName;
    private final int loadLimit;
    private final LoadConfig.SortMode sortMode;
    private final LoadConfig.LoadOrder loadOrder;
    private final boolean useCacheFirst;
    private final boolean reuseAdapter;
    private final List<LineItem> lineItems = new ArrayList<>();

    public AdUnit(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        id = config.getString("id");
        name = config.optString("name");
        adTypeName = config.getString("adType");
        // Defaults are load limit 1, sort mode TIME and load order SORT; an unknown sortMode or
        // loadOrder name makes valueOf throw IllegalArgumentException.
        loadLimit = config.optInt("loadLimit", 1);
        sortMode = LoadConfig.SortMode.valueOf(config.optString("sortMode", "TIME"));
        loadOrder = LoadConfig.LoadOrder.valueOf(config.optString("loadOrder", "SORT"));
        // optBoolean gives false when the key is absent.
        useCacheFirst = config.optBoolean("useCacheFirst");
        reuseAdapter = config.optBoolean("reuseAdapter");
        JSONArray items = config.getJSONArray("lineItems");
        for (int i = 0; i < items.length(); i++) {
            // Items keep their JSON order here; getLineItems returns this same list, so callers
            // can change it.
            lineItems.add(new LineItem(this, items.getJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAdTypeName() {
        return adTypeName;
    }

    /**
     * How many line items may load at once.
     */
    public int getLoadLimit() {
        return loadLimit;
    }

    public LoadConfig.SortMode getSortMode() {
        return sortMode;
    }

    public LoadConfig.LoadOrder getLoadOrder() {
        return loadOrder;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public boolean isUseCacheFirst() {
        return useCacheFirst;
    }

    public boolean isReuseAdapter() {
        return reuseAdapter;
    }
}
