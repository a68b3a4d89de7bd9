/*
 * Describes a load failure built fluently: a static factory fixes one of four codes with a default
 * message. Chained setters then add the message, network, unit and line item, each returning the
 * same object it changed. toString renders every field for logs and listeners.
 */
package com.tornerel.ads.core.api.listener;

import com.tornerel.ads.core.api.model.Network;

/**
 * Why an ad failed to load: a code, a message, and where the failure happened.
 */
public class AdError {
    private static final int CODE_INTERNAL_ERROR = 1;
    private static final int CODE_NETWORK_ERROR = 2;
    private static final int CODE_INVALID_REQUEST = 3;
    private static final int CODE_TIMEOUT = 4;

    private final int code;
    private String message;
    private Network network;
    private String adUnitId;
    private String adUnitName;
    private String lineItemParams;

    /**
     * Private, so errors are only made through the four factories; each returns a new object, so
     * chained setters never change a shared instance.
     */
    private AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static AdError INTERNAL_ERROR() {
        return new AdError(CODE_INTERNAL_ERROR, "Internal Error");
    }

    public static AdError NETWORK_ERROR() {
        return new AdError(CODE_NETWORK_ERROR, "Network Error");
    }

    public static AdError INVALID_REQUEST() {
        return new AdError(CODE_INVALID_REQUEST, "Invalid Request");
    }

    public static AdError TIMEOUT() {
        return new AdError(CODE_TIMEOUT, "TimeOut");
    }

    public AdError innerMessage(String message) {
        this.message = message;
        return this;
    }

    public AdError appendError(String error) {
        // Extends rather than replaces the message: "Network Error" plus "no fill" gives "Network
        // Error, no fill".
        this.message = message + ", " + error;
        return this;
    }

    public AdError innerNetwork(Network network) {
        this.network = network;
        return this;
    }

    public AdError innerAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public AdError innerAdUnitName(String adUnitName) {
        this.adUnitName = adUnitName;
        return this;
    }

    public AdError innerLineItemParams(String lineItemParams) {
        this.lineItemParams = lineItemParams;
        return this;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null.
        return "AdError{code=" + code + ", message=" + message + ", network=" + network
                + ", adUnitId=" + adUnitId + ", adUnitName=" + adUnitName
                + ", lineItem=" + lineItemParams + "}";
    }
}
