/*
 * Keeps string key-value pairs set in code and resolves reads against the process environment as
 * well, throwing DRVarNotFound when a key is in neither place. Every public method is synchronized
 * on the instance except getKeySet.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.exceptions.DRVarNotFound;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Config {
    private Map<String, String> prioritizedConfigParams = new HashMap<>();

    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder();
        for(String k: prioritizedConfigParams.keySet()) {
            s.append("k: ").append(k).append(" v: ").append(prioritizedConfigParams.get(k)).append("\n");
        }
        return s.toString();
    }

    /**
     * Looks only at values set in code, so a key present only in the environment gives false here
     * even though getStringValue returns it.
     */
    public synchronized Boolean hasConfigKey(String keyName) { return prioritizedConfigParams.containsKey(keyName); }

    public synchronized String getStringValue(String keyName) throws DRVarNotFound {
        // The environment takes precedence: a key both exported and set through setStringValue
        // returns the exported value.
        String value = System.getenv(keyName);
        if (value != null) {
            return value;
        }
        if (prioritizedConfigParams.containsKey(keyName)) {
            return prioritizedConfigParams.get(keyName);
        }
        throw new DRVarNotFound(
                String.format("Environment variable '%s' not found. It can also be configured programmatically)", keyName));
    }

    public synchronized Config setStringValue(String keyName, String keyValue) {
        prioritizedConfigParams.put(keyName, keyValue);
        return this;
    }

    public Set<String> getKeySet() {
        return prioritizedConfigParams.keySet();
    }
}
