/*
 * Stores network config objects keyed by their runtime class, so each class holds at most one
 * object and a later put of the same class replaces the earlier one. Per-instance configs sit in
 * front of a process-wide static map, which the OrGlobal lookup falls back to.
 */
package com.tornerel.ads.core.api.ad.networkconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Network config objects, looked up by their class: those given for one ad, and global ones.
 */
public class NetworkConfigs {
    private static final Map<Class<?>, Object> GLOBAL_CONFIGS = new HashMap<>();

    private final Map<Class<?>, Object> configs = new HashMap<>();

    public void putNetworkConfig(Object config) {
        configs.put(config.getClass(), config);
    }

    public static void putGlobalNetworkConfig(Object config) {
        GLOBAL_CONFIGS.put(config.getClass(), config);
    }

    public <C> C getNetworkConfig(Class<C> configClass) {
        // Returns null when nothing of that class was put; the key is the exact class, so a
        // subclass instance is not found under its parent.
        return configClass.cast(configs.get(configClass));
    }

    public <C> C getNetworkConfigOrGlobal(Class<C> configClass) {
        C config = getNetworkConfig(configClass);
        return config != null ? config : getGlobalNetworkConfig(configClass);
    }

    public static <C> C getGlobalNetworkConfig(Class<C> configClass) {
        return configClass.cast(GLOBAL_CONFIGS.get(configClass));
    }
}
