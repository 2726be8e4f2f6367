package com.elvovia.ad;

import androidx.annotation.NonNull;

// 任務執行中保持之 wake lock 狀態
public class WakeLockState {
    @NonNull public final Object lock = new Object();
    public boolean active = true;
}
