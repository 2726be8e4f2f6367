package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.util.HttpResult;

import java.io.File;

// one cached movie file, played by MediaPlayerController.
public class MovieCache {
    @NonNull public final File file;

    // readable for all users, as the media server opens the file itself.
    @NonNull
    public HttpResult<Void> setReadable(boolean readable) {
        if (!this.file.setReadable(readable, false)) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FULL_CACHE_MOVIE_CACHE_SET_READABLE_FAILED,
                    "File path: " + this.file.getAbsolutePath()));
        }
        return HttpResult.ok(null);
    }

    @NonNull
    public String getPath() {
        return this.file.getAbsolutePath();
    }

    public MovieCache(@NonNull File file) {
        this.file = file;
    }
}
