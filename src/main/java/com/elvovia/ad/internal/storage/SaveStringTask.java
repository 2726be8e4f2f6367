package com.elvovia.ad.internal.storage;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;

public class SaveStringTask implements Runnable {
    public final Storage cache;
    public final String key;
    public final String value;
    public final long version;
    public SaveStringTask(Storage cache, String key, String value, long version) {
        this.cache = cache;
        this.key = key;
        this.value = value;
        this.version = version;
    }
    @Override
    public void run() {
        Storage storage = cache;
        String key = this.key;
        String value = this.value;
        long version = this.version;
        Storage2 fileStorage = storage.storageProvider.storage;
        byte[] bytes = value.getBytes();
        VoidResult result = ((FileStorage) fileStorage).save(key, bytes);
        if (!result.isSuccess) {
            AdLogger logger = storage.logger;
            AdError error = result.error;
            logger.log(error.describe());
        } else {
            // names of files that are no longer needed after this write
            ArrayList<String> obsoleteNames = new ArrayList<>();
            synchronized (storage.lock) {
                if (storage.omidJsLibsUpdatedAtMs == version) {
                    for (String name : storage.omidJsLibs.keySet()) {
                        if (!name.equals(key)) {
                            obsoleteNames.add(name);
                        }
                    }
                } else {
                    obsoleteNames.add(key);
                }
                for (String name : obsoleteNames) {
                    storage.omidJsLibs.remove(name);
                }
            }
            for (String name : obsoleteNames) {
                storage.removeFile(name);
            }
        }
    }
}
