/*
 * Collects request statistics in time windows: static recorder methods add to counters on a shared
 * current instance, and a Handler-driven timer swaps in a fresh instance each interval and passes
 * the finished one to a Reporter. Until start() has run, current is null and every recorder call
 * does nothing. The recorders and the swap all synchronize on the class, so each event lands in
 * exactly one window. MetricReporter flattens a finished window into a name-to-value map for its
 * subclass to send.
 */
package com.midara.core.metric;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class PctStatistics {
    /**
     * Set when the instance is constructed, so it marks the start of the window this object
     * counts, not the start of the process.
     */
    private long localStartTime = System.currentTimeMillis();

    /**
     * Event counters, each raised by one in its static method of the same name and back to zero in
     * every new window.
     */
    private long intercept = 0;
    private long directHttp = 0;
    private long directPct = 0;

    private long pctCallTimeout = 0;
    private long pctReadTimeout = 0;
    private long pctError = 0;

    /**
     * Total number of pctResp calls in the window; the bucket counters below always add up to this
     * total.
     */
    private long pctRespTimes = 0;
    private long pctResp100ms = 0;
    private long pctResp300ms = 0;
    private long pctResp500ms = 0;
    private long pctResp700ms = 0;
    private long pctResp900ms = 0;
    private long pctResp1s = 0;
    private long pctResp1500ms = 0;
    private long pctResp2s = 0;
    private long pctResp2500ms = 0;
    private long pctResp3s = 0;
    private long pctResp3500ms = 0;
    private long pctResp4s = 0;
    private long pctResp4500ms = 0;
    private long pctResp5s = 0;
    private long pctResp5500ms = 0;
    private long pctResp6s = 0;
    private long pctResp7s = 0;
    private long pctResp8s = 0;
    private long pctResp9s = 0;
    private long pctResp10s = 0;
    private long pctRespLs = 0;

    /**
     * Zero means no sample has been recorded yet, which pctResp relies on to take the first sample
     * as the minimum.
     */
    private long pctMinRespTime = 0;
    private long pctMaxRespTime = 0;

    /**
     * Declared static synchronized, so it shares the class lock with the swap in start(); an event
     * is counted either in the old window or the new one, never lost mid-swap.
     */
    public synchronized static void intercept() {
        if (current == null) {
            return;
        }
        current.intercept++;
    }

    public synchronized static void directHttp() {
        if (current == null) {
            return;
        }
        current.directHttp++;
    }

    public synchronized static void directPct() {
        if (current == null) {
            return;
        }
        current.directPct++;
    }

    public synchronized static void pctCallTimeout() {
        if (current == null) {
            return;
        }
        current.pctCallTimeout++;
    }

    public synchronized static void pctReadTimeout() {
        if (current == null) {
            return;
        }
        current.pctReadTimeout++;
    }

    public synchronized static void pctError() {
        if (current == null) {
            return;
        }
        current.pctError++;
    }

    public synchronized static void pctResp(long time) {
        if (current == null) {
            return;
        }
        current.pctRespTimes++;
        // With samples 250 then 80, the first sets min to 250 because the old value was 0, and the
        // second lowers it to 80.
        current.pctMinRespTime = current.pctMinRespTime == 0 ? time : Math.min(current.pctMinRespTime, time);
        current.pctMaxRespTime = Math.max(current.pctMaxRespTime, time);

        // Upper bounds are inclusive and the first match wins: 100 goes to pctResp100ms, 1200
        // fails every test up to 1000 and lands in pctResp1500ms, and anything over 10000 lands in
        // pctRespLs.
        if (time <= 100) {
            current.pctResp100ms++;
        } else if (time <= 300) {
            current.pctResp300ms++;
        } else if (time <= 500) {
            current.pctResp500ms++;
        } else if (time <= 700) {
            current.pctResp700ms++;
        } else if (time <= 900) {
            current.pctResp900ms++;
        } else if (time <= 1000) {
            current.pctResp1s++;
        } else if (time <= 1500) {
            current.pctResp1500ms++;
        } else if (time <= 2000) {
            current.pctResp2s++;
        } else if (time <= 2500) {
            current.pctResp2500ms++;
        } else if (time <= 3000) {
            current.pctResp3s++;
        } else if (time <= 3500) {
            current.pctResp3500ms++;
        } else if (time <= 4000) {
            current.pctResp4s++;
        } else if (time <= 4500) {
            current.pctResp4500ms++;
        } else if (time <= 5000) {
            current.pctResp5s++;
        } else if (time <= 5500) {
            current.pctResp5500ms++;
        } else if (time <= 6000) {
            current.pctResp6s++;
        } else if (time <= 7000) {
            current.pctResp7s++;
        } else if (time <= 8000) {
            current.pctResp8s++;
        } else if (time <= 9000) {
            current.pctResp9s++;
        } else if (time <= 10000) {
            current.pctResp10s++;
        } else {
            current.pctRespLs++;
        }
    }

    /**
     * Receives one finished window per timer tick; the instance is no longer updated once handed
     * over.
     */
    public interface Reporter {

        void report(PctStatistics current);
    }

    /**
     * 方法Metric 举报抽象类
     */
    public static abstract class MetricReporter implements Reporter {

        @Override
        public void report(PctStatistics current) {
            // Keys equal the field names, and values are the long fields auto-boxed to Long.
            Map<String, Object> metricMap = new HashMap<String, Object>();

            metricMap.put("localStartTime", current.localStartTime);

            metricMap.put("intercept", current.intercept);
            metricMap.put("directHttp", current.directHttp);
            metricMap.put("directPct", current.directPct);

            metricMap.put("pctCallTimeout", current.pctCallTimeout);
            metricMap.put("pctReadTimeout", current.pctReadTimeout);
            metricMap.put("pctError", current.pctError);

            metricMap.put("pctRespTimes", current.pctRespTimes);
            metricMap.put("pctResp100ms", current.pctResp100ms);
            metricMap.put("pctResp300ms", current.pctResp300ms);
            metricMap.put("pctResp500ms", current.pctResp500ms);
            metricMap.put("pctResp700ms", current.pctResp700ms);
            metricMap.put("pctResp900ms", current.pctResp900ms);
            metricMap.put("pctResp1s", current.pctResp1s);
            metricMap.put("pctResp1500ms", current.pctResp1500ms);
            metricMap.put("pctResp2s", current.pctResp2s);
            metricMap.put("pctResp2500ms", current.pctResp2500ms);
            metricMap.put("pctResp3s", current.pctResp3s);
            metricMap.put("pctResp3500ms", current.pctResp3500ms);
            metricMap.put("pctResp4s", current.pctResp4s);
            metricMap.put("pctResp4500ms", current.pctResp4500ms);
            metricMap.put("pctResp5s", current.pctResp5s);
            metricMap.put("pctResp5500ms", current.pctResp5500ms);
            metricMap.put("pctResp6s", current.pctResp6s);
            metricMap.put("pctResp7s", current.pctResp7s);
            metricMap.put("pctResp8s", current.pctResp8s);
            metricMap.put("pctResp9s", current.pctResp9s);
            metricMap.put("pctResp10s", current.pctResp10s);
            metricMap.put("pctRespLs", current.pctRespLs);

            metricMap.put("pctMinRespTime", current.pctMinRespTime);
            metricMap.put("pctMaxRespTime", current.pctMaxRespTime);

            // Subclasses decide where the map goes; report() has already read every field
            // beforehand.
            doMetricReport(metricMap);
        }

        public abstract void doMetricReport(Map<String, Object> metricMap);
    }

    /**
     * 只允许启动一次
     */
    private static volatile boolean isStart = false;

    /**
     * The isStart check and the first current are set under the class lock, so a second call
     * returns without creating another timer or resetting the window.
     */
    public synchronized static void start(final long postInterval, final Reporter reporter, final Handler handler) {
        if (isStart) {
            return;
        }
        isStart = true;
        current = new PctStatistics();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                PctStatistics toBeReported;
                // Swapping under the class lock stops a recorder from updating the old instance
                // after it has been taken for reporting.
                synchronized (PctStatistics.class) {
                    toBeReported = PctStatistics.current;

                    PctStatistics.current = new PctStatistics();
                }

                // Called outside the lock, so a slow reporter does not block the recorder methods.
                reporter.report(toBeReported);
                // Rescheduled only after report returns, so the gap between ticks is postInterval
                // plus the reporting time; an exception from report ends the cycle.
                handler.postDelayed(this, postInterval);
            }
        };
        // 通过 handler 定时上报
        handler.postDelayed(run, postInterval);
    }

    /**
     * Shared window that all recorders write to; replaced on each tick and null before start().
     */
    private static PctStatistics current = null;

}
