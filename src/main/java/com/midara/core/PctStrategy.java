/*
 * Collects the settings that PctEngine.init passes to the native initialize, together with the two
 * callbacks that receive metrics and SLA reports. Setters store each value as given, with no
 * checks and no copies of arrays or maps. Changes made to those objects before init are therefore
 * what init reads.
 */
package com.midara.core;

import com.midara.core.api.PctApi;

import java.util.Map;

/**
 * What PctEngine starts the engine with. Setters return this; PctEngine reads the fields.
 */
public class PctStrategy {
    String workPath;
    String token;
    String appKey;
    String logServer;
    String[] trackerDomains;
    String[] seederProxyDomains;
    /**
     * PctEngine.init iterates this map to build the k=v&k=v params string, so it must be set
     * before init.
     */
    Map<String, String> engineParams;
    int logLevel;
    /**
     * Off by default; while it is off, PctEngine drops every SLA report even when slaCallback is
     * set.
     */
    boolean saveTaskMetric;
    /**
     * Receives each engine metric as an ordered map of the parsed k=v pairs.
     */
    PctApi.IMetricCallBack callback;
    PctApi.ISlaCallBack slaCallback;

    public PctStrategy workPath(String workPath) {
        this.workPath = workPath;
        return this;
    }

    public PctStrategy token(String token) {
        this.token = token;
        return this;
    }

    public PctStrategy appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public PctStrategy logServer(String logServer) {
        this.logServer = logServer;
        return this;
    }

    public PctStrategy trackerDomains(String[] trackerDomains) {
        this.trackerDomains = trackerDomains;
        return this;
    }

    public PctStrategy seederProxyDomains(String[] seederProxyDomains) {
        this.seederProxyDomains = seederProxyDomains;
        return this;
    }

    public PctStrategy engineParams(Map<String, String> engineParams) {
        this.engineParams = engineParams;
        return this;
    }

    public PctStrategy logLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public PctStrategy saveTaskMetric(boolean saveTaskMetric) {
        this.saveTaskMetric = saveTaskMetric;
        return this;
    }

    public PctStrategy callback(PctApi.IMetricCallBack callback) {
        this.callback = callback;
        return this;
    }

    public PctStrategy slaCallback(PctApi.ISlaCallBack slaCallback) {
        this.slaCallback = slaCallback;
        return this;
    }
}
