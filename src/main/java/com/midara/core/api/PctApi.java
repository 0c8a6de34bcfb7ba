/*
 * Static entry point that turns a PctParams into a string map of engine settings plus a
 * PctStrategy, passes them once to PctEngine.init, and then forwards network type, log server,
 * config and HTTP task calls to the engine and its PctJni binding. A volatile flag records that
 * initialize has finished. initialize returns early if RDNS is already initialized or if PCT was
 * initialized before. httpRequest checks the engine connection before starting a task and reports
 * failures through the task callback or a failed-task metric.
 */
package com.midara.core.api;

import com.network.rdns.RdnsApi;
import com.midara.core.PctEngine;
import com.midara.core.PctJni;
import com.midara.core.PctStrategy;
import com.midara.core.log.PctLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * PCT API Controller class
 */
public class PctApi {

    /**
     * Keys of the map that initialize hands to the engine through PctStrategy.engineParams.
     */
    private static final String HARDWARE_TYPE_KEY = "HARDWARE_TYPE";
    private static final String APP_CHANNEL_KEY = "APP_CHANNEL";
    private static final String RDNS_SEED_PATH_KEY = "RDNS_SEEDER_PATH";
    private static final String RDNS_BOOT_DOMAINS_KEY = "RDNS_BOOT_DOMAINS";
    private static final String VNO_ID_KEY = "VNO_ID";

    private static final String R_HASH_KEY = "r_hash";
    private static final String TASK_TM_LOCK_SEC_KEY = "TASK_TM_LOCK_SEC";

    /**
     * Delivery mode stored in each PctTask; the idx values are 0 and 2, not 0 and 1, so read
     * getIdx rather than ordinal().
     */
    public enum RspType {
        //全部数据结束再推送
        ALL_END(0, "所有结束再推送"),
        //及时分片推送
        PIECE(2, "及时分片推送");

        private final int idx;
        private final String msg;

        public int getIdx() {
            return idx;
        }

        RspType(int i, String msg) {
            this.idx = i;
            this.msg = msg;
        }
    }

    /**
     * The v string is what reaches the engine, both as HARDWARE_TYPE at initialize and through
     * updateNetworkType.
     */
    public enum NetworkType {
        NONE("none", "不指定"),
        //移动网络
        MOBILE_NET("mobile", "移动网络"),
        //非移动网络,固定网络
        NON_MOBILE_NET("stb", "非移动网络");

        private final String v;
        private final String msg;

        NetworkType(String v, String msg) {
            this.v = v;
            this.msg = msg;
        }
    }

    /**
     * Set only at the end of initialize; volatile so isIsInitialize on other threads sees the
     * write.
     */
    private static volatile boolean isInitialize = false;

    /**
     * PCT 当前未连接
     */
    public static final int PCT_UNCONNECTED = -1;


    /**
     * PCT 锁定周期内
     */
    public static final int PCT_LOCK_PERIOD = -2;

    public static synchronized void  loadSo(final String soPath, final String bikCorePath) {
        PctJni.init(soPath, bikCorePath, true);
    }

    public static boolean isIsInitialize() {
        return isInitialize;
    }

    /**
     * params.networkType, trackerDomains and seederProxyDomains are dereferenced below, so a null
     * in any of them throws NullPointerException and the flag stays false.
     */
    public static void initialize(PctParams params) {
        if (RdnsApi.isIsInitialize()) {
            PctLogger.error("You have already initialized RDNS. If you want to use PCT, please initialize PCT separately!!!");
            return;
        }
        if (isInitialize) {
            PctLogger.error("PCT api already initialize");
            return;
        }

        HashMap<String, String> engineParams = new HashMap<>();
        engineParams.put(HARDWARE_TYPE_KEY, params.networkType.v);
        engineParams.put(APP_CHANNEL_KEY, params.appChannel);
        engineParams.put(RDNS_SEED_PATH_KEY, params.seedPath);
        engineParams.put(RDNS_BOOT_DOMAINS_KEY, params.bootDomains);
        engineParams.put(VNO_ID_KEY, params.vnoId);
        engineParams.put(TASK_TM_LOCK_SEC_KEY, String.valueOf(params.taskTimeoutLockSec));
        // The r_hash key is added only for a non-empty resHash; otherwise it is absent from the
        // map rather than empty.
        if (params.resHash != null && !params.resHash.equals("")) {
            engineParams.put(R_HASH_KEY, params.resHash);
        }

        // Domain lists are split on commas, e.g. "a.com,b.com" becomes {"a.com", "b.com"}; a null
        // logServer is sent as "".
        PctStrategy strategy = new PctStrategy()
                .workPath(params.workPath)
                .token(params.appChannel)
                .trackerDomains(params.trackerDomains.split(","))
                .seederProxyDomains(params.seederProxyDomains.split(","))
                .engineParams(engineParams)
                .logLevel(4)
                .saveTaskMetric(true)
                .callback(params.mCallBack)
                .slaCallback(params.sCallBack)
                .appKey(params.key).token(params.token)
                .logServer(params.logServer == null ? "" : params.logServer);

        // asyncInitEngine is true unless SdkBuilder.asyncInitEngine(false) was called.
        PctEngine.init(strategy, params.asyncInitEngine);

        // Reached only if PctEngine.init returns normally, so a throwing init leaves PCT
        // uninitialized and initialize can be retried.
        isInitialize = true;
    }

    public static String getVersion() {
        return PctEngine.getInstance().getPctShortVersion();
    }

    /**
     * @param networkType network type, sent to the engine as none / mobile / stb
     */
    public static void updateNetworkType(NetworkType networkType) {
        // Before initialize this call does nothing.
        if (!isIsInitialize()) return;

        PctJni.getInstance().updateNetworkType(networkType.v);
    }

    public static void updateLogServer(String logServer) {
        // null is replaced with "" before the native call.
        if (logServer == null) logServer = "";
        PctJni.getInstance().updateLogServer(logServer);
    }

    public static void updateConfig(String json) {
        if (json == null) json = "";
        PctJni.getInstance().updateConfig(json);
    }

    /**
     * Defaults to whole-response delivery with a 15 second timeout.
     */
    public static long httpRequest(PctRequest request, ITaskCallBack taskCallBack) {
        return httpRequest(request, RspType.ALL_END, 15, taskCallBack);
    }

    public static long httpRequest(PctRequest request, RspType rspType, final int timeOutSec,
                                   ITaskCallBack taskCallBack) {
        // The task is built first so that a connection failure can still be reported through its
        // callback.
        PctTask task = new PctTask(request, rspType, timeOutSec, taskCallBack);
        // When disconnected, the callback gets the UN_CONNECTED code, the failed-task metric is
        // incremented and -1 is returned without starting the task.
        if (!PctEngine.getInstance().isConnected()) {
            task.reportFailedTask(PctResponse.PctRspCode.UN_CONNECTED.getCode());
            PctLogger.warn("PCT is not connected, please try later");
            PctJni.getInstance().incFailedTaskMetric();
            return PCT_UNCONNECTED;
        }

        boolean res = PctEngine.getInstance().startTask(task);
        if (!res) {
            PctLogger.warn("PCT failed to start task, please try later");
            PctJni.getInstance().incFailedTaskMetric();
        }
        // A start failure also returns -1, the same value as the disconnected case.
        return res ? task.getTaskId() : PCT_UNCONNECTED;
    }

    public interface ITaskCallBack {
        void onData(long taskId, PctResponse response, boolean isEnd);
    }

    public interface IMetricCallBack {
        /**
         * @param metricName metric name
         * @param metric     metric value
         */
        void onMetric(String metricName, Map<String, Object> metric);
    }

    public interface ISlaCallBack {
        /**
         * 保存SLA
         *
         * @param sla 业务方决定如何处理
         */
        void saveSLA(Map<String, Object> sla);
    }
}
