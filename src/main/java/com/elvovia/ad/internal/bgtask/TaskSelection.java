/*
 * An immutable pair of a nullable PendingTask and a millisecond time: a null pendingTask tells the
 * caller to wait until wakeUpTimeMs instead of running anything.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.Nullable;

// 佇列之選擇結果: 執行之任務, 或無到期任務時最早之執行時刻
public class TaskSelection {
    @Nullable public final PendingTask pendingTask;
    public final long wakeUpTimeMs;

    public TaskSelection(@Nullable PendingTask pendingTask, long wakeUpTimeMs) {
        this.pendingTask = pendingTask;
        this.wakeUpTimeMs = wakeUpTimeMs;
    }
}
