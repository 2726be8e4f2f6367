/*
 * Holds media user attributes and OMID JS libs in memory, filled at construction from files in
 * FileStorage. The constructor ensures the folder exists, then restore() matches each file name
 * against StorageUtils.FILE_NAME_PATTERN: "mua-" names carry a version and only the newest
 * readable one stays, while "omidjs-" files are decoded as UTF-8 and keyed by their name. get()
 * reads that map under lock, and IoThread owns a handler on its own thread.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.StringNormalizer;
import com.elvovia.ad.internal.util.HttpResult;
import com.elvovia.ad.internal.util.VoidResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

// Media user attributes and OMID JS libs, kept in memory and in files of FileStorage
public class Storage {
    /**
     * Guards omidJsLibs for get(); restore() fills the map without it, inside the constructor.
     */
    @NonNull public final Object lock = new Object();
    @NonNull public final AdLogger logger;
    @NonNull public final IoThread ioThread;
    @NonNull public final StorageProvider storageProvider;
    @Nullable public byte[] mediaUserAttributes;
    /**
     * Version parsed from the loaded "mua-" file name; 0 while none is loaded.
     */
    public long mediaUserAttributesUpdatedAtMs;
    // the file that holds mediaUserAttributes
    @Nullable public String dataFileName;
    // file name ("omidjs-" + normalize(url)) -> JS lib
    @NonNull public final Map<String, String> omidJsLibs = new HashMap<>();
    public long omidJsLibsUpdatedAtMs;

    // the OMID JS lib stored for the url, or null
    @Nullable
    public String get(@NonNull String rawUrl) {
        synchronized (this.lock) {
            // The key is built like a file name, so the lib restored from "omidjs-X" is returned
            // for any url that normalizes to X.
            return this.omidJsLibs.get("omidjs-" + StringNormalizer.normalize(rawUrl));
        }
    }

    public void removeFile(@NonNull String name) {
        // Runs on the calling thread, not on ioThread; a failed delete is only logged and the file
        // stays.
        final VoidResult result = this.storageProvider.storage.delete(name);
        if (!result.isSuccess) {
            this.logger.logError(result.error.describe());
        }
    }

    // restore what earlier runs saved: the newest "mua-" file (older ones are removed) and every "omidjs-" file
    private void restore(@NonNull FileStorage fileStorage) {
        final HttpResult<List<String>> names = fileStorage.list();
        if (!names.isSuccess) {
            this.logger.logError(names.error.describe());
            return;
        }
        // The order from list() matters: with "mua-5" then "mua-9", both load and mua-5 is
        // deleted; with "mua-9" then "mua-5", mua-5 is deleted unread.
        for (String name : names.value) {
            final Matcher matcher = StorageUtils.FILE_NAME_PATTERN.matcher(name);
            if (!matcher.matches()) {
                continue;
            }
            final boolean isMua = matcher.group(1) != null;
            // For "omidjs-" names group 1 is null, so their version stays 0 and is never used.
            final long version = isMua ? Long.parseLong(matcher.group(1)) : 0L;
            // Applies only once some "mua-" file is loaded; an equal version counts as old, so the
            // first one read wins.
            if (isMua && this.dataFileName != null && version <= this.mediaUserAttributesUpdatedAtMs) {
                this.removeFile(name);
                continue;
            }
            final HttpResult<FileData> data = fileStorage.load(name);
            if (!data.isSuccess) {
                this.logger.logError(data.error.describe());
                continue;
            }
            if (isMua) {
                // The previous file is deleted only after the newer one loaded, so a failed read
                // keeps the older attributes and their file.
                if (this.dataFileName != null) {
                    this.removeFile(this.dataFileName);
                }
                this.mediaUserAttributes = data.value.bytes;
                this.mediaUserAttributesUpdatedAtMs = version;
                this.dataFileName = name;
            } else {
                // Only the first length bytes are decoded, since the buffer can be longer than the
                // data read.
                this.omidJsLibs.put(name, new String(data.value.bytes, 0, data.value.length, StandardCharsets.UTF_8));
            }
        }
    }

    public Storage(@NonNull FileStorage fileStorage, @NonNull AdLogger logger) {
        this.logger = logger;
        this.ioThread = new IoThread();
        this.storageProvider = new StorageProvider(fileStorage);
        // FileStorage never makes its folder, and list() needs it
        if (!fileStorage.dir.isDirectory() && !fileStorage.dir.mkdirs()) {
            // Nothing is restored then: both stores stay empty, though ioThread is already
            // running.
            logger.logError("Storage folder cannot be created: " + fileStorage.dir.getAbsolutePath());
            return;
        }
        this.restore(fileStorage);
    }

    // the thread that writes and removes the files
    public static class IoThread {
        @NonNull public final HandlerThread thread;
        @NonNull public final Handler handler;

        @NonNull
        public Handler getHandler() {
            return this.handler;
        }

        public IoThread() {
            this.thread = new HandlerThread(Storage.class.getName() + ":io");
            // start() must come before getLooper(), which returns null for a thread not yet alive.
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
        }
    }

    public static class StorageProvider {
        @NonNull public final FileStorage storage;

        public StorageProvider(@NonNull FileStorage storage) {
            this.storage = storage;
        }
    }
}
