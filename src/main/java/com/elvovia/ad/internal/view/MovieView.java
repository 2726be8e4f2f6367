package com.elvovia.ad.internal.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.movie.PlayerControl;

// shows the playback of a movie player: a progress bar, and a spinner while playback stalls.
public class MovieView extends FrameLayout {
    public static final long UPDATE_INTERVAL_MS = 100;

    // set by the caller.
    @Nullable public PlayerControl player;
    // main looper; view changes run on it.
    @NonNull public final Handler handler;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final ProgressBar stallIndicator;
    public volatile boolean updating;

    // refreshes while updating, then again after UPDATE_INTERVAL_MS.
    @NonNull public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!updating) {
                return;
            }
            stallIndicator.setVisibility(View.GONE);
            update();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    // start the periodic refresh (playback runs again, so no stall is shown).
    public void startUpdates() {
        this.updating = true;
        this.handler.removeCallbacks(this.ticker);
        this.handler.post(this.ticker);
    }

    public void stopUpdates() {
        this.updating = false;
        this.handler.removeCallbacks(this.ticker);
    }

    // refresh the progress from the player once; main thread.
    public void update() {
        final PlayerControl player = this.player;
        if (player == null) {
            return;
        }
        this.progressBar.setMax(player.getDuration());
        this.progressBar.setProgress(player.getPosition());
    }

    // show that the playback stalled; main thread.
    public void showStall() {
        this.stopUpdates();
        this.stallIndicator.setVisibility(View.VISIBLE);
    }

    public MovieView(@NonNull Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        this.stallIndicator = new ProgressBar(context);
        this.stallIndicator.setVisibility(View.GONE);
        addView(this.progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(this.stallIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
