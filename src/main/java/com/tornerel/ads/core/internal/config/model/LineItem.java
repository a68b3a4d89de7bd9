/*
 * Holds one line item's settings read from its JSON, plus the owning unit's id, name and type, and
 * keeps the JSON text as its params, which getParams and toString return. Construction is
 * package-private; AdUnit builds one per entry of its lineItems array. update overwrites every
 * field from another item, so an existing object can take a newer config in place. The natural
 * order is by eCPM, descending.
 */
package com.tornerel.ads.core.internal.config.model;

import android.support.annotation.NonNull;

import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.model.Network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line item of an ad unit, built from its JSON within the unit's:
 * {"id", "network", "className", "weight", "ecpm", "requestTimeOut", "expireTime",
 * "retryInterval", "statusConfig", and whatever its network reads}. Times are in ms. The natural
 * order puts higher eCPM first.
 */
public class LineItem implements ILineItem, Comparable<LineItem> {
    private String id;
    private Network network;
    private String className;
    private int weight;
    private float ecpm;
    private int requestTimeOut;
    private long expireTime;
    private long retryInterval;
    private JSONObject statusConfig;
    private String adUnitId;
    private String adUnitName;
    private String adUnitType;
    private String params;

    LineItem(AdUnit adUnit, JSONObject config) throws JSONException {
        id = config.getString("id");
        // Only the exact string "DSPMOB" maps to that network; anything else, including a missing
        // key, becomes OTHER.
        network = "DSPMOB".equals(config.optString("network")) ? Network.DSPMOB : Network.OTHER;
        className = config.getString("className");
        // Missing keys default to weight 0, ecpm 0, requestTimeOut 10000 ms, expireTime 0,
        // retryInterval 0 and statusConfig null.
        weight = config.optInt("weight");
        ecpm = (float) config.optDouble("ecpm", 0);
        requestTimeOut = config.optInt("requestTimeOut", 10000);
        expireTime = config.optLong("expireTime");
        retryInterval = config.optLong("retryInterval");
        statusConfig = config.optJSONObject("statusConfig");
        adUnitId = adUnit.getId();
        adUnitName = adUnit.getName();
        adUnitType = adUnit.getAdTypeName();
        // params hold the item's whole JSON, including keys this class does not read, such as a
        // network's placement.
        params = config.toString();
    }

    /**
     * Copies the other line item's values into this one.
     */
    public void update(LineItem other) {
        // Copies references, so both items then share the same statusConfig object.
        id = other.id;
        network = other.network;
        className = other.className;
        weight = other.weight;
        ecpm = other.ecpm;
        requestTimeOut = other.requestTimeOut;
        expireTime = other.expireTime;
        retryInterval = other.retryInterval;
        statusConfig = other.statusConfig;
        adUnitId = other.adUnitId;
        adUnitName = other.adUnitName;
        adUnitType = other.adUnitType;
        params = other.params;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getParams() {
        return params;
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * The adapter class that loads this line item.
     */
    public String getClassName() {
        return className;
    }

    public int getWeight() {
        return weight;
    }

    public float getEcpm() {
        return ecpm;
    }

    public int getRequestTimeOut() {
        return requestTimeOut;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public JSONObject getStatusConfig() {
        return statusConfig;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    @Override
    public int compareTo(@NonNull LineItem other) {
        // The arguments are swapped so higher eCPM sorts first: comparing eCPM 9 with eCPM 2 gives
        // a negative result, placing the eCPM 9 item ahead. Equal eCPMs compare as 0.
        return Float.compare(other.ecpm, ecpm);
    }

    @Override
    public String toString() {
        return params;
    }
}
