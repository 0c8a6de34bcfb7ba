/*
 * Settings for starting RDNS on its own, with Builder filling a single instance field by field.
 * build returns that same instance each time, so setters called after build still change the
 * object already returned.
 */
package com.network.rdns;

import com.midara.core.api.PctApi;

/**
 * Fields are package-private so RdnsApi.initialize reads them directly; instances come only from
 * Builder.
 */
public class RdnsParams {

    String workPath;
    String logServer;
    /**
     * RdnsApiTest expects seedPath, bootDomains, vnoId and resHash to reach the engine as
     * RDNS_SEEDER_PATH, RDNS_BOOT_DOMAINS, VNO_ID and r_hash in its params string.
     */
    String seedPath;
    String bootDomains;
    String vnoId;
    String resHash;
    PctApi.IMetricCallBack mCallBack;

    private RdnsParams() {
    }

    public static class Builder {
        protected RdnsParams params = new RdnsParams();

        public Builder workPath(String workPath) {
            params.workPath = workPath;
            return this;
        }

        public Builder logServer(String logServer) {
            params.logServer = logServer;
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

        public Builder vnoId(String vnoId) {
            params.vnoId = vnoId;
            return this;
        }

        public Builder resHash(String resHash) {
            params.resHash = resHash;
            return this;
        }

        public Builder metricCallBack(PctApi.IMetricCallBack mCallBack) {
            params.mCallBack = mCallBack;
            return this;
        }

        public RdnsParams build() {
            return params;
        }
    }
}
