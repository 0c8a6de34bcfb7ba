/*
 * The engine's calls into the three private static methods each read the registered ICallback once
 * and forward to it. With none registered, task data is answered with ERROR_INVALID_TASK, and SLA
 * reports and metrics are dropped. onMetric first parses the engine's metric string into an
 * ordered map. Native methods need the library loaded through init first.
 */
package com.midara.core;

import com.midara.core.task.TaskOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JNI bridge to the transfer engine library. The engine calls back through the private static
 * methods below, which hand on to the callback set with setCallback.
 */
public class PctJni {

    public interface ICallback {
        void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel);

        /**
         * The returned int goes back to the engine as its answer for this piece; PctEngine returns
         * FINISH_FLAG_DONE or ERROR_INVALID_TASK.
         */
        int onTaskData(long taskId, int result, byte[] data, int size, boolean end);

        void onMetric(String eventName, Map<String, String> metrics);
    }

    /**
     * Volatile so a callback set on one thread is seen by the engine's calls on another.
     */
    private static volatile ICallback sCallback;

    // 单例接口
    private PctJni() {}
    private static volatile PctJni sInstance;
    public static PctJni getInstance() {
        if (sInstance == null) {
            synchronized (PctJni.class) {
                if (sInstance == null) {
                    sInstance = new PctJni();
                }
            }
        }
        return sInstance;
    }

    /**
     * With loadSo true, loads the bik core library first when a path is given, then the engine.
     */
    public static void init(String soPath, String bikCorePath, boolean loadSo) {
        // With loadSo false nothing is loaded, and native calls throw UnsatisfiedLinkError unless
        // the library was loaded some other way.
        if (!loadSo)
            return;
        // A null or empty bik core path skips that load.
        if (bikCorePath != null && !bikCorePath.isEmpty())
            System.load(bikCorePath);
        System.load(soPath);
    }

    public static void setCallback(ICallback callback) {
        sCallback = callback;
    }

    // native方法
    native boolean initialize(String workPath, String logServer, String token, String appKey, String[] trackerDomains, String[] seederProxyDomains, String paramsString, int logLevel);

    public native String getVersion();

    public native boolean isConnected();

    native boolean startTask(long taskId, String[] options, byte[] body, int rspType, int timeOutSec);

    public native void updateNetworkType(String networkType);

    public native void updateLogServer(String logServer);

    public native void updateConfig(String json);

    public native void incFailedTaskMetric();

    // 由 Native 调用
    private static int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
        // Read once into a local so a setCallback between the null check and the call cannot leave
        // it null.
        ICallback callback = sCallback;
        return callback == null ? TaskOptions.ERROR_INVALID_TASK : callback.onTaskData(taskId, result, data, size, end);
    }

    private static void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {
        ICallback callback = sCallback;
        if (callback != null)
            callback.onTaskSLA(taskId, ppr, requestRetrys, responseRetryPs, requestPs, responsePs, requestBytes, responseBytes, totalChannel, reqChannel, respChannel);
    }

    // metrics 格式为 "k=v&k=v"
    private static void onMetric(String eventName, String metrics) {
        ICallback callback = sCallback;
        if (callback == null)
            return;
        Map<String, String> metricMap = new LinkedHashMap<>();
        // Splits at each &, then splits each entry at its first =: domain=LOCALHOST&mode=1&num=1
        // gives {domain=LOCALHOST, mode=1, num=1}, and a=b=c gives key a with value b=c.
        for (String kv : metrics.split("&")) {
            int i = kv.indexOf('=');
            // Entries without = or with an empty key are skipped. k= keeps k with an empty value,
            // and an empty metrics string yields an empty map.
            if (i > 0)
                metricMap.put(kv.substring(0, i), kv.substring(i + 1));
        }
        callback.onMetric(eventName, metricMap);
    }
}
