/*
 * Holds pending background tasks in one lock-guarded list and a fixed set of TaskScheduler
 * workers, each with its own handler. Enqueueing adds a task that is due immediately, then posts a
 * run request to every worker, so whichever worker gets to the list first can take the task.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.List;

// 背景任務之佇列, 共有之 worker scheduler 執行之
public class TaskQueue {
    /**
     * Guards tasks; the list itself is a plain ArrayList, so each access to it must hold this
     * lock.
     */
    @NonNull public final Object lock = new Object();
    @NonNull public final List<PendingTask> tasks = new ArrayList<>();
    /**
     * Filled only by the constructor; with workerCount 0 the list stays empty and enqueue posts
     * nothing.
     */
    @NonNull public final List<TaskScheduler> schedulers = new ArrayList<>();

    public void enqueue(@NonNull BackgroundTask task) {
        // scheduler 以 System.currentTimeMillis 判定到期, 故同其時刻
        synchronized (this.lock) {
            this.tasks.add(new PendingTask(task, System.currentTimeMillis(), 0));
        }
        // 各 worker 喚起 (預約之 wake up 保留)
        for (final TaskScheduler scheduler : this.schedulers) {
            // A non-wake-up run is posted to each worker's own handler thread. The lock is
            // released before posting, so a worker can take the lock as soon as it runs.
            scheduler.handler.post(() -> TaskScheduler.runTasks(scheduler, false));
        }
    }

    public TaskQueue(int workerCount, @NonNull Clock clock, @NonNull AdLogger logger) {
        for (int i = 0; i < workerCount; ++i) {
            // Each scheduler gets its index, this queue, the clock and the logger; with 3 workers,
            // the indexes are 0, 1 and 2.
            this.schedulers.add(new TaskScheduler(i, this, clock, logger));
        }
    }
}
