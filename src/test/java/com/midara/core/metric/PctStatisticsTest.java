/*
 * Runs PctStatistics on Robolectric's main looper and checks its windowed report. After start,
 * each 1000 ms window yields one map to the MetricReporter, and counters are reset for the next
 * window.
 */
package com.midara.core.metric;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PctStatisticsTest {

    @Test
    public void handlerReportsEachWindowThroughMetricReporter() {
        List<Map<String, Object>> reports = new ArrayList<>();
        // Before start, recorders change nothing.
        PctStatistics.pctResp(50);
        PctStatistics.intercept();
        PctStatistics.start(1000, new PctStatistics.MetricReporter() {
            @Override
            public void doMetricReport(Map<String, Object> metricMap) {
                reports.add(metricMap);
            }
        }, new Handler(Looper.getMainLooper()));
        // 250 and 101 count in pctResp300ms and 10001 counts in pctRespLs. That gives 3 times,
        // none in pctResp100ms, min 101 and max 10001. Only the intercept recorded after start
        // counts.
        PctStatistics.pctResp(250);
        PctStatistics.pctResp(101);
        PctStatistics.pctResp(10001);
        PctStatistics.intercept();
        // Advances the looper clock by one window so the delayed report runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, reports.size());
        Map<String, Object> first = reports.get(0);
        assertEquals(3L, first.get("pctRespTimes"));
        assertEquals(0L, first.get("pctResp100ms"));
        assertEquals(2L, first.get("pctResp300ms"));
        assertEquals(1L, first.get("pctRespLs"));
        assertEquals(101L, first.get("pctMinRespTime"));
        assertEquals(10001L, first.get("pctMaxRespTime"));
        assertEquals(1L, first.get("intercept"));

        PctStatistics.directPct();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, reports.size());
        // The second window starts again from zero responses and counts only the directPct
        // recorded in it.
        assertEquals(0L, reports.get(1).get("pctRespTimes"));
        assertEquals(1L, reports.get(1).get("directPct"));
    }
}
