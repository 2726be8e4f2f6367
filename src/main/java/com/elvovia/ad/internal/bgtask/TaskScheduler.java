/*
 * Runs queued BackgroundTasks and arranges a delayed wake-up when nothing is due yet. runTasks
 * repeatedly takes the highest-priority due task from the shared TaskQueue under queue.lock, runs
 * it outside the lock, and puts failures back with a growing delay. When only future tasks remain
 * it posts a WakeUpRunnable on handler and stops, and it stops at once on an empty queue.
 * nextWakeUpTime holds the earliest wake-up already posted so later passes skip redundant posts.
 */
package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.AdLogger;
import com.elvovia.ad.WakeLockState;
import com.elvovia.ad.internal.util.Clock;

// 背景 task 之管理員
public class TaskScheduler {
    @NonNull public final String tag;
    @NonNull public final TaskQueue queue;
    @NonNull public final Clock clock;
    @NonNull public final AdLogger logger;
    @NonNull public final HandlerThread thread;
    // thread 得工作處理事務
    @NonNull public Handler handler;
    /**
     * Earliest wake-up already posted, or null when none is recorded; each new earliest run time
     * is compared against it.
     */
    @Nullable public Long nextWakeUpTime;

    public static void runTasks(TaskScheduler taskScheduler, boolean usePrevWakeUpTime) {
        // Clearing the record makes the idle branch below post a fresh wake-up even if an earlier
        // one was registered.
        if (usePrevWakeUpTime) {
            // 取消前得 wake up time
            taskScheduler.nextWakeUpTime = null;
        }
        // 循環取用佇列內事務
        while (true) {
            // 確定當前時刻
            long now = System.currentTimeMillis();
            // 從查詢佇列內取出任務
            TaskSelection taskSelection;
            TaskQueue queue = taskScheduler.queue;
            // Selection and removal both happen under queue.lock, so no other thread can take the
            // chosen task in between. The task itself runs after the lock is released, using the
            // now read for this pass.
            synchronized (queue.lock) {
                if (queue.tasks.isEmpty()) {
                    taskSelection = null;
                } else {
                    // 已到期者中取 type code 最小之任務
                    PendingTask selected = null;
                    for (PendingTask candidate : queue.tasks) {
                        if (candidate.runAtMs <= now) {
                            // Among due tasks the smaller type code wins, and on a tie the one met
                            // first in the list stays. For example, a due AdRequest (2) beats a
                            // due ErrorBeaconRequest (5).
                            if (selected != null && candidate.task.type.code >= selected.task.type.code) {
                                continue;
                            }
                            selected = candidate;
                        }
                    }
                    if (selected != null) {
                        queue.tasks.remove(selected);
                        taskSelection = new TaskSelection(selected, 0L);
                    } else {
                        // 無到期任務, 取最早之執行時刻
                        long earliestRunAtMs = queue.tasks.get(0).runAtMs;
                        for (PendingTask candidate : queue.tasks) {
                            earliestRunAtMs = Math.min(earliestRunAtMs, candidate.runAtMs);
                        }
                        taskSelection = new TaskSelection(null, earliestRunAtMs);
                    }
                }
            }
            if (taskSelection == null) {
                String noTaskMessage = taskScheduler.thread.getId() + ": No pending task wait.";
                break;
            }
            if (taskSelection.pendingTask != null) {
                // 工作準備初執
                long threadId = taskScheduler.thread.getId();
                String startMessage = "Worker Thread Id: " + threadId + ", task: " + taskSelection.pendingTask.task.toString() + " start process.";
                PendingTask.Result taskResult;
                try {
                    if (taskSelection.pendingTask.task.execute()) {
                        String successMessage = "Worker Thread Id: " + threadId + ", task: " + taskSelection.pendingTask.task.toString() + " success.";
                        WakeLockState wakeLockState = taskSelection.pendingTask.task.handle;
                        if (wakeLockState != null) {
                            // 釋鎖
                            synchronized (wakeLockState.lock) {
                                wakeLockState.active = false;
                            }
                        }
                        taskResult = PendingTask.Result.SUCCESS;
                    } else if (taskSelection.pendingTask.retryCount < 3) {
                        String retryMessage = "Worker Thread Id: " + threadId + ", task: " + taskSelection.pendingTask.task.toString() + " failed and try again" + ", num retry: " + taskSelection.pendingTask.retryCount;
                        taskResult = PendingTask.Result.TRY_AGAIN;
                    } else {
                        String giveUpMessage = "Worker Thread Id: " + threadId + ", task: " + taskSelection.pendingTask.task.toString() + " failed and exceeded num max retry" + " give up.";
                        taskSelection.pendingTask.task.release();
                        taskResult = PendingTask.Result.GIVE_UP;
                    }
                } catch (Exception e) {
                    String exceptionMessage = "Worker Thread Id: " + threadId + ", task: " + taskSelection.pendingTask.task.toString() + " failed with Exception" + " immediately give up.";
                    ErrorReporter.report(e);
                    taskSelection.pendingTask.task.release();
                    taskResult = PendingTask.Result.GIVE_UP;
                }
                // 若前任務給其重試
                if (taskResult == PendingTask.Result.TRY_AGAIN) {
                    // 依照指數退避算法更新等其
                    taskSelection.pendingTask.runAtMs = now + (60000L << taskSelection.pendingTask.retryCount);
                    // The delay above uses the count before this increment: 60000 ms shifted by 0,
                    // 1 and 2 gives 60 s, 120 s and 240 s after this pass's now.
                    ++taskSelection.pendingTask.retryCount;
                    // 歸佇
                    synchronized (taskScheduler.queue.lock) {
                        // The task goes back on the queue with its new runAtMs and keeps its wake
                        // lock active until a later pass finishes it.
                        taskScheduler.queue.tasks.add(taskSelection.pendingTask);
                    }
                }
            } else {
                // 無 pending task
                long wakeUpTime = taskSelection.wakeUpTimeMs;
                String mightRegisterMessage = taskScheduler.thread.getId() + ": Scheduled wake up at " + wakeUpTime + " might be registered.";
                // A wake-up already posted for the same or an earlier time will cover this one, so
                // nothing new is posted. A later or missing record is replaced.
                if (taskScheduler.nextWakeUpTime != null && taskScheduler.nextWakeUpTime <= wakeUpTime) {
                    String alreadyRegisteredMessage = taskScheduler.thread.getId() + ": Scheduled wake up at " + taskScheduler.nextWakeUpTime + " is already registered. Do nothing.";
                } else {
                    String registeredMessage = taskScheduler.thread.getId() + ": Scheduled wake up at " + wakeUpTime + " is registered.";
                    // 紀新得 wake up time
                    taskScheduler.nextWakeUpTime = wakeUpTime;
                    // 設息延遲任務
                    taskScheduler.handler.postDelayed(new WakeUpRunnable(taskScheduler), Math.max(taskScheduler.nextWakeUpTime - now, 0));
                }
                break;
            }
        }
    }

    /**
     * Creates and starts a dedicated HandlerThread named from the class name and threadId. The
     * thread must be started before getLooper so that the Handler can bind to its looper.
     */
    public TaskScheduler(int threadId, @NonNull TaskQueue queue, @NonNull Clock clock, @NonNull AdLogger logger) {
        this.tag = TaskScheduler.class.getName() + ":" + threadId;
        this.queue = queue;
        this.clock = clock;
        this.logger = logger;
        this.thread = new HandlerThread(this.tag);
        // thread 始動
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.nextWakeUpTime = null;
    }
}
