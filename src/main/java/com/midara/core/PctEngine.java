/*
 * Connects Java callers to the native transfer engine. init stores the PctStrategy and registers
 * the singleton as PctJni's callback. It then calls native initialize with the strategy's fields
 * and with engineParams joined into a query string. startTask records each PctTask in a shared map
 * keyed by id before starting it natively; onTaskData looks tasks up there, passes each piece on
 * and drops the task at its final piece. SLA and metric reports become maps for the strategy's
 * callbacks, and none of these callbacks reach this class until init has registered it.
 */
package com.midara.core;

import com.midara.core.api.PctTask;
import com.midara.core.log.PctLogger;
import com.midara.core.task.TaskOptions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the engine with a PctStrategy, sends tasks to it and hands what it reports on to the
 * tasks and to the strategy's callbacks.
 */
public class PctEngine implements PctJni.ICallback {

    /**
     * A concurrent map is used because startTask and the engine's callbacks may touch it from
     * different threads. It holds tasks that have started and not yet ended.
     */
    private final Map<Long, PctTask> tasks = new ConcurrentHashMap<>();
    private volatile PctStrategy strategy;

    // 单例接口
    private PctEngine() {}
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance. The second null check inside the lock stops two threads from each creating one.
     */
    private static volatile PctEngine sInstance;
    public static PctEngine getInstance() {
        if (sInstance == null) {
            synchronized (PctEngine.class) {
                if (sInstance == null) {
                    sInstance = new PctEngine();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the engine inline, or on a new thread when async is true.
     */
    public static void init(final PctStrategy strategy, boolean async) {
        // The strategy is stored before the callback is registered, so a callback arriving right
        // after registration finds it set.
        getInstance().strategy = strategy;
        PctJni.setCallback(getInstance());

        // Joins the entries in the map's iteration order, with & only between them: {A=1, B=2}
        // gives A=1&B=2, and an empty map gives an empty string.
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> entry : strategy.engineParams.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        final String paramsString = params.toString();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                boolean res = PctJni.getInstance().initialize(strategy.workPath, strategy.logServer, strategy.token,
                        strategy.appKey, strategy.trackerDomains, strategy.seederProxyDomains, paramsString, strategy.logLevel);
                PctLogger.info("PCT engine initialize: %b", res);
            }
        };
        // In either case the result is only logged. When async, init returns before the engine is
        // up, so callers poll isConnected, as PctApiTest does.
        if (async) {
            new Thread(run, "pct-engine-init").start();
        } else {
            run.run();
        }
    }

    public String getPctShortVersion() {
        return PctJni.getInstance().getVersion();
    }

    public boolean isConnected() {
        return PctJni.getInstance().isConnected();
    }

    public boolean startTask(PctTask task) {
        // Options reach the engine as "key=value" entries.
        String[] options = new String[task.getRequest().getOptions().size()];
        int i = 0;
        for (Map.Entry<String, String> entry : task.getRequest().getOptions().entrySet()) {
            options[i++] = entry.getKey() + "=" + entry.getValue();
        }
        // The task is registered before the native start so that data reported during startTask
        // already finds it. On failure it is removed again.
        tasks.put(task.getTaskId(), task);
        boolean res = PctJni.getInstance().startTask(task.getTaskId(), options, task.getRequest().getBody(),
                task.getRspType().getIdx(), task.getTimeOutSec());
        if (!res)
            tasks.remove(task.getTaskId());
        return res;
    }

    @Override
    public int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
        // The final piece removes the task, so a later piece, or one for an unknown id, is logged
        // and answered with ERROR_INVALID_TASK.
        PctTask task = end ? tasks.remove(taskId) : tasks.get(taskId);
        if (task == null) {
            PctLogger.error("Invalid task: %d", taskId);
            return TaskOptions.ERROR_INVALID_TASK;
        }
        // The engine's buffer may be longer than the piece: with data of 8192 bytes and size 100,
        // the task gets a new 100-byte array.
        task.onData(result, Arrays.copyOf(data, size), end);
        // Returned to the engine through PctJni.onTaskData as the answer for this piece.
        return TaskOptions.FINISH_FLAG_DONE;
    }

    @Override
    public void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {
        // SLA reports are dropped unless saveTaskMetric is on and an SLA callback is set.
        if (!strategy.saveTaskMetric || strategy.slaCallback == null)
            return;
        // LinkedHashMap keeps the keys in the order they are put, so the callback sees taskId
        // first and respChannel last.
        Map<String, Object> sla = new LinkedHashMap<>();
        sla.put("taskId", taskId);
        sla.put("ppr", ppr);
        sla.put("requestRetrys", requestRetrys);
        sla.put("responseRetryPs", responseRetryPs);
        sla.put("requestPs", requestPs);
        sla.put("responsePs", responsePs);
        sla.put("requestBytes", requestBytes);
        sla.put("responseBytes", responseBytes);
        sla.put("totalChannel", totalChannel);
        sla.put("reqChannel", reqChannel);
        sla.put("respChannel", respChannel);
        strategy.slaCallback.saveSLA(sla);
    }

    @Override
    public void onMetric(String eventName, Map<String, String> metrics) {
        // Copied into a new map to widen the String values to Object for the callback.
        if (strategy.callback != null)
            strategy.callback.onMetric(eventName, new LinkedHashMap<String, Object>(metrics));
    }
}
