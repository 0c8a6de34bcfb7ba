/*
 * Sends a request without initializing PCT and checks that it is refused at once. httpRequest
 * returns PCT_UNCONNECTED instead of a task id. The callback has already received UN_CONNECTED
 * with empty data and isEnd true. A failed_task metric with count 1 arrives through PctJni.
 */
package com.midara.core.api;

import com.midara.core.PctJni;

import org.junit.Test;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/**
 * A request sent before PCT is initialized, on the engine stand-in.
 */
public class PctUnconnectedTest {

    @Test
    public void requestIsRefusedWithUnconnectedAndCountsFailedTask() {
        PctApi.loadSo(new File("target/libpct_engine.so").getAbsolutePath(), null);
        AtomicReference<String> metric = new AtomicReference<>();
        // No PctEngine is registered here, so this callback is where the failed_task metric
        // arrives.
        PctJni.setCallback(new PctJni.ICallback() {
            @Override
            public void onTaskSLA(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs, int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel, int respChannel) {
            }

            @Override
            public int onTaskData(long taskId, int result, byte[] data, int size, boolean end) {
                return 0;
            }

            @Override
            public void onMetric(String eventName, Map<String, String> metrics) {
                metric.set(eventName + " " + metrics);
            }
        });
        AtomicReference<String> reply = new AtomicReference<>();
        long taskId = PctApi.httpRequest(new PctRequest().option("host", "127.0.0.1"),
                (id, response, isEnd) -> reply.set(response.getCode() + " " + response.getData().length + " " + isEnd));
        assertEquals(PctApi.PCT_UNCONNECTED, taskId);
        // Checked right after httpRequest returns, so the refusal is delivered before httpRequest
        // returns.
        assertEquals(PctResponse.PctRspCode.UN_CONNECTED.getCode() + " 0 true", reply.get());
        assertEquals("failed_task {count=1}", metric.get());
    }
}
