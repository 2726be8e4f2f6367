/*
 * Pairs a BackgroundTask with the wall-clock time it may run at and its retry count. The task is
 * final, but runAtMs and retryCount are mutable, so one entry can be rescheduled in place.
 * TaskQueue.enqueue creates every entry with the current time and a count of 0.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

// 佇列內之任務, 其執行時刻與重試次數
public class PendingTask {
    @NonNull public final BackgroundTask task;
    public long runAtMs;
    public int retryCount;

    public PendingTask(@NonNull BackgroundTask task, long runAtMs, int retryCount) {
        this.task = task;
        this.runAtMs = runAtMs;
        this.retryCount = retryCount;
    }

    // 一回執行之結果
    public enum Result {
        SUCCESS,
        TRY_AGAIN,
        GIVE_UP,
    }
}
