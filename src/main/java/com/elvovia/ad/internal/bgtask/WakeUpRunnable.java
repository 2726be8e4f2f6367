/*
 * A Runnable that calls TaskScheduler.runTasks with true. TaskQueue.enqueue's immediate nudge
 * passes false instead.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

// 預約之時刻到時, scheduler 再執行佇列之任務
public class WakeUpRunnable implements Runnable {
    @NonNull public final TaskScheduler scheduler;

    @Override
    public void run() {
        TaskScheduler.runTasks(this.scheduler, true);
    }

    public WakeUpRunnable(@NonNull TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
}
