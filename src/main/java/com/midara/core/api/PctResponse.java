package com.midara.core.api;

/**
 * One response, or one piece of it, handed to PctApi.ITaskCallBack.
 */
public class PctResponse {

    public enum PctRspCode {
        // PCT 当前未连接
        UN_CONNECTED(PctApi.PCT_UNCONNECTED);

        private final int code;

        PctRspCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final int code;
    private final byte[] data;

    public PctResponse(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    /**
     * The engine's result (TaskOptions.FINISH_FLAG_*), or a PctRspCode code.
     */
    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
