/*
 * Contract for a runnable download task that exposes its URL and cancel state and defines the
 * status, pause-reason, error-code and media-type values that tasks report.
 */
package com.syvorio.wowsearch.utils.n.util.network.concurrent;

public interface IDownloadable extends Runnable {

    /**
     * The status values are distinct powers of two: 1, 2, 4, 8 and 16.
     */
    int STATUS_PENDING = 1;
    int STATUS_RUNNING = 2;
    int STATUS_PAUSED = 4;
    int STATUS_SUCCESSFUL = 8;
    int STATUS_FAILED = 16;

    int PAUSED_WAITING_TO_RETRY = 1;
    int PAUSED_WAITING_FOR_NETWORK = 2;
    int PAUSED_QUEUED_FOR_WIFI = 3;
    int PAUSED_UNKNOWN = 4;

    /**
     * Error codes start at 1000, which keeps them apart from the small pause-reason values.
     */
    int ERROR_UNKNOWN = 1000;
    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1004;
    int ERROR_TOO_MANY_REDIRECTS = 1005;
    int ERROR_INSUFFICIENT_SPACE = 1006;
    int ERROR_DEVICE_NOT_FOUND = 1007;
    int ERROR_CANNOT_RESUME = 1008;
    int ERROR_FILE_ALREADY_EXISTS = 1009;

    String getDownloadUrl();

    void cancel();

    boolean isCancelled();

    enum MEDIA_TYPE {
        TEXT,
        JSON,
        XML,
        IMAGE,
        AUDIO,
        VIDEO,
        ANY,
    }
}
