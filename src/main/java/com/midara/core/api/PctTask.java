package com.midara.core.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One request sent through the engine. Its id comes from a static counter, so it exists before
 * the task starts.
 */
public class PctTask {
    private static final AtomicLong sNextTaskId = new AtomicLong();

    private final long taskId = sNextTaskId.incrementAndGet();
    private final PctRequest request;
    private final PctApi.RspType rspType;
    private final int timeOutSec;
    private final PctApi.ITaskCallBack taskCallBack;

    PctTask(PctRequest request, PctApi.RspType rspType, int timeOutSec, PctApi.ITaskCallBack taskCallBack) {
        this.request = request;
        this.rspType = rspType;
        this.timeOutSec = timeOutSec;
        this.taskCallBack = taskCallBack;
    }

    public long getTaskId() {
        return taskId;
    }

    public PctRequest getRequest() {
        return request;
    }

    public PctApi.RspType getRspType() {
        return rspType;
    }

    public int getTimeOutSec() {
        return timeOutSec;
    }

    /**
     * Hands a piece from the engine on, with the engine's result as its code.
     */
    public void onData(int result, byte[] data, boolean isEnd) {
        taskCallBack.onData(taskId, new PctResponse(result, data), isEnd);
    }

    void reportFailedTask(int code) {
        onData(code, new byte[0], true);
    }
}
