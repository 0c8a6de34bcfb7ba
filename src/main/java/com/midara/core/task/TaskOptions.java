/*
 * Shared constants for tasks: string names for HTTP request options, negative error codes,
 * response-type markers, call-finish flags and one result error code. Nothing here holds state or
 * behaviour; the meaning of each value rests with the code that reads it.
 */
package com.midara.core.task;

/**
 * 任务的常量定义
 */
public class TaskOptions {
    //----------http 请求相关参数----------
    public static final String OPTION_HOST = "host";
    public static final String OPTION_PORT = "port";
    public static final String OPTION_PCT_HOST = "pct_host";
    public static final String OPTION_CGI_PATH = "cgi_path";
    public static final String OPTION_HTTP_METHOD = "http_method";

    //----------错误码----------
    // 无效的任务
    public static final int ERROR_INVALID_TASK = -10;
    // 需要重试
    public static final int ERROR_TRY_AGAIN = -11;
    // 任务被取消
    public static final int ERROR_TASK_CANCELED = -12;

    //----------回复类型----------
    // 所有回包结果列表完成
    public static final int RSP_TYPE_ALLEND = 0;
    // 逻辑组请求结果列表完成
    public static final int RSP_TYPE_GROUPEND = 1;
    // 请求结果中的其中一项
    public static final int RSP_TYPE_PIECE = 2;

    //----------调用结束返回码----------
    public static final int FINISH_FLAG_ERROR = -1;
    /**
     * The finish flags run from -1 to 2, apart from the error codes -10 to -12 and from 900, so
     * values from different groups never coincide.
     */
    public static final int FINISH_FLAG_DONE = 0;
    public static final int FINISH_FLAG_CALL_TIMEOUT = 1;
    public static final int FINISH_FLAG_READ_TIMEOUT = 2;

    /**
     * 任务结果错误码
     */
    public static final int TASK_RESULT_ERROR_CODE = 900;
}
