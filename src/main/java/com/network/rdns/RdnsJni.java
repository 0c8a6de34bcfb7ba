/*
 * Java side of the native resolver. It flattens parameter maps into a string for native
 * initialize, starts DNS or DHT lookups through getHostByName, and receives progress through the
 * static eventCallBack, keyed by a normalized domain. Async requests share five synchronized
 * static maps with eventCallBack, and the caller's callback and original spelling must be stored
 * before the native task is created. In DNS mode, addresses from DNS_NEW_IP events build up in
 * domainDnsMap and are delivered together on DNS_END. DHT and cache-hit events deliver their own
 * string. Cache hit, DNS end and DHT end each clear that domain's entries for the mode.
 */
package com.network.rdns;

import com.midara.core.log.PctLogger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Description:
 * rdns
 */

public class RdnsJni {
    /**
     * The native side writes a zero-terminated result into a buffer of this size.
     */
    private static final int OUT_BUF_LEN = 1024;

    // 域名解析事件
    private enum RdnsEvent {
        /**
         * Full set of native event ids, including the intermediate DNS events 2 and 3 that the
         * public enum lacks.
         */
        CACHE_HIT_EVENT(1, "缓存命中"),
        DNS_NEW_IP_EVENT(2, "DNS 解析返回新 IP"),
        DNS_END_ONE_EVENT(3, "某个 DNS 服务器解析完成"),
        DNS_END_EVENT(4, "DNS 解析完成"),
        DHT_END_EVENT(5, "DHT 解析完成");


        private final int idx;
        private final String msg;
        RdnsEvent(int idx, String msg) {
            this.idx = idx;
            this.msg = msg;
        }
        public int getIdx() {return idx;}
    }

    // 域名解析模式
    private enum RdnsMode {
        /**
         * idx is the mode int passed to native getHostByName.
         */
        DNS_MODE(0, "DNS 域名解析模式"),
        DHT_MODE(1, "DHT 域名解析模式");

        private final int idx;
        private final String msg;
        RdnsMode(int idx, String msg) {this.idx = idx; this.msg = msg;}
        public int getIdx() {return idx;}
    }

    // map数据结构
    private static final Map<String, String> domainMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Each map is keyed by the normalized domain, so only one pending request per normalized
     * domain and mode is tracked: a second request replaces the first's callback and spelling.
     * domainDnsMap collects comma-joined addresses until DNS_END.
     */
    private static final Map<String, RdnsApi.RdnsCallBack> domainCallBackMap = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, StringBuilder> domainDnsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, String> dhtDomainMap = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, RdnsApi.RdnsCallBack> dhtDomainCallBackMap = Collections.synchronizedMap(new HashMap<>());


    // 单例接口
    private RdnsJni() {}
    /**
     * volatile together with the double check inside the lock means at most one instance is
     * created, and other threads see it fully built.
     */
    private static volatile RdnsJni sInstance;
    public static RdnsJni getInstance() {
        if (sInstance == null) {
            synchronized (RdnsJni.class) {
                if (sInstance == null) {
                    sInstance = new RdnsJni();
                }
            }
        }
        return sInstance;
    }


    // native方法
    public boolean initialize(String workPath, String logServer, Map<String, String> params) {
        // A null log server is passed to native code as "".
        if (logServer == null)
            logServer = "";

        // For example, seed "/s", domains "a.com" and vno "7" become
        // "RDNS_SEEDER_PATH=/s&RDNS_BOOT_DOMAINS=a.com&VNO_ID=7". Order follows the map's
        // iteration order.
        StringBuilder paramsBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing '&'. An empty map leaves the builder empty, and deleteCharAt(-1) then
        // throws StringIndexOutOfBoundsException.
        paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);

        return initialize(workPath, logServer, paramsBuilder.toString());
    }

    private native boolean initialize(String workPath, String logServer, String paramsString);

    public native void updateConfig(String json);

    public native String getVersion();

    /**
     * isSync selects blocking or task mode. The shown callers treat the result as an event id in
     * sync mode and as a failure when it is negative in async mode.
     */
    private native int getHostByName(boolean isSync, String domain, int tmSecs, String blackIp, byte[] outBuffer, int mode);


    /**
     * Decodes as UTF-8 up to the first zero byte; a buffer with no zero is decoded in full, all
     * 1024 bytes.
     */
    private String extractIpAddrString(byte[] buffer) {
        // 找到第一个零字节的索引
        int endIndex = 0;
        while (endIndex < buffer.length && buffer[endIndex] != 0) {
            endIndex++;
        }
        return new String(buffer, 0, endIndex, StandardCharsets.UTF_8);
    }


    /**
     * No callback maps are used on this path. The id goes through RdnsApi.RdnsEvent.get, so ids 2
     * to 4 become DNS_END_EVENT.
     */
    private RdnsApi.RdnsEntry getHostByNameSync(String domain, int tmSecs, int mode, String blackIp) {
        byte[] outBuffer = new byte[OUT_BUF_LEN];
        int eventId = getHostByName(true, domain, tmSecs, blackIp, outBuffer, mode);
        return new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.get(eventId), extractIpAddrString(outBuffer));
    }


    public void getHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack, int mode, String blackIp) {
        String preDomain = domainPreProcessing(domain);

        // Registration comes first so that an event for this domain finds its callback in
        // eventCallBack. A mode other than 0 or 1 registers nothing.
        if (mode == RdnsMode.DNS_MODE.getIdx()) {
            domainCallBackMap.put(preDomain, callBack);
            domainMap.put(preDomain, domain);
        } else if (mode == RdnsMode.DHT_MODE.getIdx()) {
            dhtDomainCallBackMap.put(preDomain, callBack);
            dhtDomainMap.put(preDomain, domain);
        }

        // On the async path the buffer is handed to native code, but its contents are never read
        // here.
        byte[] outBuffer = new byte[OUT_BUF_LEN];
        int res = -1;
        int iterNum = 0;
        // Task creation is retried while native code returns a negative id. That allows up to 301
        // attempts about 10 ms apart, roughly 3 seconds, before the error is logged. The call
        // blocks the caller for that time, unless the thread is interrupted, which ends the retries.
        while (res < 0 && iterNum <= 300) {
            res = getHostByName(false, domain, tmSecs, blackIp, outBuffer, mode);
            iterNum ++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // On failure only a log is written; the registered callback stays in the map and is not
        // called from here.
        if (res < 0) {
            PctLogger.error("Error eventId[%d] occur in rdns domain[%s], iterNum: %d", res, domain, iterNum);
        } else {
            PctLogger.info("success create rdns task for %s, mode=%d, iterNum: %d", domain, mode, iterNum);
        }

    }


    /**
     * Blocking DNS lookup that returns the entry directly.
     */
    public RdnsApi.RdnsEntry dnsGetHostByNameSync(String domain, int tmSecs, String blackIp) {
        return getHostByNameSync(domain, tmSecs, RdnsMode.DNS_MODE.getIdx(), blackIp);
    }


    public void dnsGetHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack, String blackIp) {
        getHostByNameAsync(domain, tmSecs, callBack, RdnsMode.DNS_MODE.getIdx(), blackIp);
    }


    /**
     * Blocking DHT lookup that returns the entry directly.
     */
    public RdnsApi.RdnsEntry dhtGetHostByNameSync(String domain, int tmSecs, String blackIp) {
        return getHostByNameSync(domain, tmSecs, RdnsMode.DHT_MODE.getIdx(), blackIp);
    }


    public void dhtGetHostByNameAsync(String domain, int tmSecs, RdnsApi.RdnsCallBack callBack, String blackIp) {
        getHostByNameAsync(domain, tmSecs, callBack, RdnsMode.DHT_MODE.getIdx(), blackIp);
    }

    // 帮助方法
    private static String domainPreProcessing(String domain) {
        // A null domain maps to the key "".
        if (domain == null)
            return "";

        if (domain.startsWith("http://")) {
            domain = domain.replace("http://", "");
        }
        if (domain.startsWith("https://")) {
            domain = domain.replace("https://", "");
        }
        domain = domain.split(":")[0];
        return domain.trim().toUpperCase();
    }

    private static String getUserDomain(String preDomain, int eventId) {
        // Only DHT_END_EVENT selects the DHT maps; every other id, cache hit included, reads the
        // DNS maps.
        if (eventId == RdnsEvent.DHT_END_EVENT.idx) {
            return dhtDomainMap.get(preDomain);
        }
        return domainMap.get(preDomain);
    }

    private static RdnsApi.RdnsCallBack getCallBack(String preDomain, int eventId) {
        if (eventId == RdnsEvent.DHT_END_EVENT.idx) {
            return dhtDomainCallBackMap.get(preDomain);
        }
        return domainCallBackMap.get(preDomain);
    }

    /**
     * DNS cleanup also drops the addresses gathered for the domain.
     */
    private static void remove(String preDomain, int eventId) {
        if (eventId == RdnsEvent.DHT_END_EVENT.idx) {
            dhtDomainMap.remove(preDomain);
            dhtDomainCallBackMap.remove(preDomain);
        } else {
            domainMap.remove(preDomain);
            domainDnsMap.remove(preDomain);
            domainCallBackMap.remove(preDomain);
        }
    }

    // 为了方便调用 Native 方法, 设置（ipString/dnsIpString 参数）静态方法
    private static void eventCallBack(String preDomain, int eventId, String dnsIpString, String ipString) {
        RdnsApi.RdnsCallBack rdnsCallBack = getCallBack(preDomain, eventId);
        // With no registered callback the event is logged and dropped, including any address it
        // carried, and no map entry is removed.
        if (rdnsCallBack == null) {
            PctLogger.error("Rdns call back is null: %s", preDomain);
            return;
        }
        String domain = getUserDomain(preDomain, eventId);

        // Cache hits deliver ipString as is and end the request for this mode below.
        if (eventId == RdnsEvent.CACHE_HIT_EVENT.getIdx()) {
            rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.CACHE_HIT_EVENT, ipString));
        } else if (eventId == RdnsEvent.DNS_NEW_IP_EVENT.getIdx()) {
            if (!domainDnsMap.containsKey(preDomain)) {
                domainDnsMap.put(preDomain, new StringBuilder());
                domainDnsMap.get(preDomain).append(dnsIpString);
            } else {
                // 按完整 IP 去重
                if (Arrays.asList(domainDnsMap.get(preDomain).toString().split(",")).contains(dnsIpString))
                    return;
                domainDnsMap.get(preDomain).append(",").append(dnsIpString);
            }
        } else if (eventId == RdnsEvent.DNS_END_EVENT.getIdx()) {
            // If no DNS_NEW_IP arrived, the string stays empty, so the entry is failed with zero
            // addresses.
            String ipAddrString = "";
            if (domainDnsMap.containsKey(preDomain)) {
                ipAddrString = Objects.requireNonNull(domainDnsMap.get(preDomain)).toString();
            }
            rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.DNS_END_EVENT, ipAddrString));
        } else if (eventId != RdnsEvent.DNS_END_ONE_EVENT.getIdx()) {
            if (eventId == RdnsEvent.DHT_END_EVENT.getIdx()) {
                rdnsCallBack.processEvent(domain, new RdnsApi.RdnsEntry(domain, RdnsApi.RdnsEvent.DHT_END_EVENT, ipString));
            } else {
                PctLogger.error("Invalid event id: %d", eventId);
            }
        }
        // Entries are removed only on final events, so state from DNS_NEW_IP and DNS_END_ONE
        // survives until DNS_END.
        if (eventId == RdnsEvent.CACHE_HIT_EVENT.getIdx()
                || eventId == RdnsEvent.DNS_END_EVENT.getIdx()) {
            remove(preDomain, eventId);
        }
        if (eventId == RdnsEvent.DHT_END_EVENT.getIdx()) {
            remove(preDomain, eventId);
        }
    }
}
