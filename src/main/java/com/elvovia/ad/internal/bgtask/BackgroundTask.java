/*
 * Base for work handed to TaskScheduler: each task carries a TaskType whose code sets its
 * priority, plus an optional WakeLockState that is marked inactive when the task ends.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.WakeLockState;

// 後台會提交之任務
public abstract class BackgroundTask {
    @NonNull public final TaskType type;
    @Nullable public final WakeLockState handle;

    /**
     * Sets the handle's active flag to false under the handle's own lock; with no handle this does
     * nothing.
     */
    public void release() {
        WakeLockState handle = this.handle;
        if (handle != null) {
            synchronized (handle.lock) {
                handle.active = false;
            }
        }
    }

    public BackgroundTask(@NonNull TaskType type) { this(type, null); }

    public BackgroundTask(@NonNull TaskType type, @Nullable WakeLockState handle) {
        this.type = type;
        this.handle = handle;
    }

    public abstract boolean execute() throws Exception;

    public enum TaskType {
        AdBeaconRequest(1),
        VastBeaconRequest(1),
        AdRequest(2),
        OmidJsLibRequest(3),
        MediaUserAttributeRequest(4),
        ErrorBeaconRequest(5),
        ;

        /**
         * Among due tasks the scheduler picks lower codes first, and AdBeaconRequest and
         * VastBeaconRequest share code 1.
         */
        public final int code;

        TaskType(int code) {
            this.code = code;
        }
    }
}
