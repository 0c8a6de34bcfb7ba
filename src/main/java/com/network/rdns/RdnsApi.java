/*
 * Static entry point for domain resolution in two modes, DNS and DHT, which hands the work to the
 * RdnsJni singleton and its native library. loadSo loads the native code, and initialize passes
 * the seeder path, boot domains and other parameters to the engine and installs a metrics
 * callback. Lookups return nothing directly: results arrive later through an RdnsCallBack as an
 * RdnsEntry. Initialization is tracked in a volatile flag that also counts as set once PctApi
 * reports itself initialized. A lookup made before that gets an immediate UNEXPECTED entry with no
 * addresses.
 */
package com.network.rdns;

import com.midara.core.PctJni;
import com.midara.core.api.PctApi;
import com.midara.core.log.PctLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:
 *   域名解析接口, 包含DNS模式和DHT模式
 */
public class RdnsApi {
    /**
     * Keys of the engine parameter map, which RdnsJni.initialize flattens into key=value pairs
     * joined by '&'.
     */
    public static final String RDNS_SEED_PATH_KEY = "RDNS_SEEDER_PATH";
    public static final String RDNS_BOOT_DOMAINS_KEY = "RDNS_BOOT_DOMAINS";
    public static final String VNO_ID_KEY = "VNO_ID";
    public static final String R_HASH_KEY = "r_hash";


    /**
     * CNAME when the result string carries the "cname:" prefix, otherwise A.
     */
    public enum RecordType {
        A, CNAME
    }

    // 域名解析事件
    public enum RdnsEvent {
        /**
         * The idx values equal the native event ids 1, 4 and 5 in RdnsJni's private enum, and -1
         * is used only on the Java side.
         */
        CACHE_HIT_EVENT(1, "缓存命中"),
        DNS_END_EVENT(4, "DNS 解析完成"),
        DHT_END_EVENT(5, "DHT 解析完成"),
        UNEXPECTED(-1, "异常情况");

        private final int idx;
        private final String msg;
        RdnsEvent(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }

        public int getIdx() {
            return idx;
        }

        /**
         * Ids 2 to 4 all map to DNS_END_EVENT, because this public enum has no entries for the
         * intermediate DNS events. Any other id, including -1, yields UNEXPECTED.
         */
        public static RdnsEvent get(int eventId) {
            if (eventId == CACHE_HIT_EVENT.getIdx())
                return CACHE_HIT_EVENT;
            if (eventId > CACHE_HIT_EVENT.getIdx() && eventId <= DNS_END_EVENT.getIdx())
                return DNS_END_EVENT;
            if (eventId == DHT_END_EVENT.getIdx())
                return DHT_END_EVENT;
            return UNEXPECTED;
        }
    }

    /**
     * Immutable result of one lookup; the raw comma-separated string is kept together with its
     * split form.
     */
    public static class RdnsEntry {
        private final String domain;
        private final RdnsEvent event;
        private final RecordType recordType;
        private final String ipAddrString;
        private final List<String> addrList;


        public RdnsEntry(String domain, RdnsEvent event, String ipAddrString) {
            this.domain = domain;
            this.event = event;
            if (ipAddrString.startsWith("cname:")) {
                this.recordType = RecordType.CNAME;
                ipAddrString = ipAddrString.replace("cname:", "");
            } else {
                this.recordType = RecordType.A;
            }
            this.ipAddrString = ipAddrString;

            // An empty string means the lookup failed. Splitting "" would give a one-element list
            // [""], so a fresh empty list is used instead and getAddrNum returns 0. The non-empty
            // case is a fixed-size list from Arrays.asList.
            if (ipAddrString.isEmpty()) {
                this.addrList = new ArrayList<>();
            } else {
                this.addrList = Arrays.asList(ipAddrString.split(","));
            }
        }

        public RdnsEvent getEvent() {
            return event;
        }

        public RecordType getRecordType() {
            return recordType;
        }

        public String getIpAddrString() {
            return ipAddrString;
        }

        public List<String> getAddrList() {
            return addrList;
        }

        public int getAddrNum() {
            return addrList.size();
        }

        /**
         * Failure is judged only by the address string being empty, so every UNEXPECTED entry
         * built with "" counts as failed.
         */
        public boolean isFailed() {
            return ipAddrString.isEmpty();
        }

        @Override
        public String toString() {
            return String.format("RdnsEntry[domain = %s, eventId = %d, type = %s, ipAddrString = %s, size = %d]",
                    domain, event.idx, recordType, ipAddrString, addrList.size());
        }
    }

    // 异步回调
    public interface RdnsCallBack {
        /**
         * Runs once per final event for the domain. It may also run synchronously on the caller's
         * thread when the library is not initialized.
         */
        void processEvent(String domain, RdnsEntry rdnsEntry);
    }


    /**
     * Synchronized so that concurrent loads call PctJni.init one at a time.
     */
    public static synchronized void loadSo(String soPath, String bikCorePath) {
        PctJni.init(soPath, bikCorePath, true);
    }


    /**
     * Once PctApi reports initialized, the local flag is latched to true and is never reset here.
     */
    public static boolean isIsInitialize() {
        if (PctApi.isIsInitialize())
            isInitialize = true;
        return isInitialize;
    }
    private static volatile boolean isInitialize = false;


    public static String getVersion() {
        return RdnsJni.getInstance().getVersion();
    }


    /**
     * Returns true at once if either flag is already set, so a second call with other params
     * changes nothing. An empty seed path or empty boot domains is rejected before any native
     * call.
     */
    public static boolean initialize(RdnsParams params) {
        if (PctApi.isIsInitialize() || isInitialize) {
            PctLogger.warn("Rdns already initialize");
            return true;
        }

        if (params.seedPath.isEmpty() || params.bootDomains.length() == 0) {
            PctLogger.error("Error parameter for initialize rdns, please check");
            return false;
        }

        PctLogger.info("Rdns version: %s", getVersion());

        Map<String, String> engineParams = new LinkedHashMap<>();
        engineParams.put(RDNS_SEED_PATH_KEY, params.seedPath);
        engineParams.put(RDNS_BOOT_DOMAINS_KEY, params.bootDomains);
        engineParams.put(VNO_ID_KEY, params.vnoId);
        // r_hash is sent only when it is non-empty, so the parameter string omits it otherwise.
        if (params.resHash != null && !params.resHash.equals(""))
            engineParams.put(R_HASH_KEY, params.resHash);

        boolean res = RdnsJni.getInstance().initialize(params.workPath,
                params.logServer, engineParams);

        if (res)
            isInitialize = true;

        // Installed whether or not native initialization succeeded. Only metrics are forwarded;
        // SLA and task-data events are ignored, and onTaskData reports 0.
        PctJni.ICallback callback = new PctJni.ICallback() {
            @Override
            public void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {

            }

            @Override
            public int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
                return 0;
            }

            @Override
            public void onMetric(String eventName, Map<String, String> metrics) {
                // A Map<String, String> is not a Map<String, Object>, so the entries are copied
                // into a new map for mCallBack.
                Map<String, Object> m = new LinkedHashMap<>();
                m.putAll(metrics);

                if (params.mCallBack != null) {
                    params.mCallBack.onMetric(eventName, m);
                }
            }
        };
        PctJni.setCallback(callback);
        return res;
    }


    public static void updateConfig(String json) {
        RdnsJni.getInstance().updateConfig(json);
    }


    /**
     * When not initialized, the callback runs right away on this thread with an UNEXPECTED entry
     * whose address list is empty.
     */
    public static void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack, String blackIp) {
        if (!PctApi.isIsInitialize() && !isInitialize) {
            callBack.processEvent(domain, new RdnsEntry(domain, RdnsEvent.UNEXPECTED, ""));
            return;
        }
        RdnsJni.getInstance().dnsGetHostByNameAsync(domain, tmSecs, callBack, blackIp);
    }

    /**
     * Same as the four-argument form with no blackIp, passed to native code as null.
     */
    public static void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack) {
        dnsGetHostByNameAsync(domain, tmSecs, callBack, null);
    }


    public static void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack, String blackIp) {
        if (!PctApi.isIsInitialize() && !isInitialize) {
            callBack.processEvent(domain, new RdnsEntry(domain, RdnsEvent.UNEXPECTED, ""));
            return;
        }
        RdnsJni.getInstance().dhtGetHostByNameAsync(domain, tmSecs, callBack, blackIp);
    }

    /**
     * DHT counterpart of the overload above, also passing a null blackIp.
     */
    public static void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsCallBack callBack) {
        dhtGetHostByNameAsync(domain, tmSecs, callBack, null);
    }

}
