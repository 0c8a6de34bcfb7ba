/*
 * Holds the settings that PctApi.initialize reads directly through package-private fields. The
 * constructor is private, so instances come only from Builder. SdkBuilder wraps an existing
 * instance and sets workPath, logServer, vnoId, the metric callback and the async flag. Both
 * builders change one shared object, and build returns that same object, so setters called after
 * build still change it.
 */
package com.midara.core.api;

public class PctParams {

    String workPath;
    String logServer;
    String appChannel;
    String vnoId;
    String token;
    String key;
    PctApi.NetworkType networkType;
    String seedPath;
    String bootDomains;
    String trackerDomains;
    String seederProxyDomains;
    PctApi.IMetricCallBack mCallBack;
    PctApi.ISlaCallBack sCallBack;
    /**
     * Defaults to 0, which initialize sends as "0".
     */
    int taskTimeoutLockSec;
    String resHash;
    /**
     * Defaults to true; only SdkBuilder changes it.
     */
    boolean asyncInitEngine = true;

    private PctParams() {
    }

    public static class Builder {
        /**
         * Protected so SdkBuilder can replace it with the instance passed to its constructor.
         */
        protected PctParams params = new PctParams();

        public Builder appChannel(String appChannel) {
            params.appChannel = appChannel;
            return this;
        }

        public Builder token(String token) {
            params.token = token;
            return this;
        }

        public Builder key(String key) {
            params.key = key;
            return this;
        }

        public Builder networkType(PctApi.NetworkType networkType) {
            params.networkType = networkType;
            return this;
        }

        public Builder seedPath(String seedPath) {
            params.seedPath = seedPath;
            return this;
        }

        public Builder bootDomains(String bootDomains) {
            params.bootDomains = bootDomains;
            return this;
        }

        public Builder seederProxyDomains(String seederProxyDomains) {
            params.seederProxyDomains = seederProxyDomains;
            return this;
        }

        public Builder trackerDomains(String trackerDomains) {
            params.trackerDomains = trackerDomains;
            return this;
        }

        public Builder slaCallBack(PctApi.ISlaCallBack sCallBack) {
            params.sCallBack = sCallBack;
            return this;
        }

        public Builder taskTimeoutLockSec(int taskTimeoutLockSec) {
            params.taskTimeoutLockSec = taskTimeoutLockSec;
            return this;
        }

        public Builder resHash(String resHash) {
            params.resHash = resHash;
            return this;
        }

        /**
         * Nothing is validated here, so missing required fields show up only as exceptions in
         * PctApi.initialize.
         */
        public PctParams build() {
            return params;
        }
    }

    /**
     * Provides workPath、logServer and vnoId, and optional asyncInitEngine & metric callBack parameters
     */
    public static class SdkBuilder extends Builder {

        /**
         * The fresh PctParams made by the field initializer is dropped in favour of the given one,
         * e.g. the result of Builder.build(). Inherited setters return Builder, so the SdkBuilder
         * setters must be called before any inherited one in a chain.
         */
        public SdkBuilder(PctParams params) {
            this.params = params;
        }

        public SdkBuilder logServer(String logServer) {
            params.logServer = logServer;
            return this;
        }

        public SdkBuilder workPath(String workPath) {
            params.workPath = workPath;
            return this;
        }

        public SdkBuilder vnoId(String vnoId) {
            params.vnoId = vnoId;
            return this;
        }

        public SdkBuilder metricCallBack(PctApi.IMetricCallBack mCallBack) {
            params.mCallBack = mCallBack;
            return this;
        }

        public SdkBuilder asyncInitEngine(boolean async) {
            params.asyncInitEngine = async;
            return this;
        }
    }
}
