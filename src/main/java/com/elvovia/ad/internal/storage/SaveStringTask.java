/*
 * Saves one string to a file named by its key and then reconciles the shared omidJsLibs map under
 * the Storage lock. If this write's version is still the latest, every other key is dropped from
 * the map and its file deleted; otherwise this key is dropped and its own file deleted. The files
 * are deleted only after the lock is released.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;

public class SaveStringTask implements Runnable {
    public final Storage storage;
    public final String key;
    public final String value;
    public final long version;
    public SaveStringTask(Storage storage, String key, String value, long version) {
        this.storage = storage;
        this.key = key;
        this.value = value;
        this.version = version;
    }
    @Override
    public void run() {
        // getBytes uses the platform default charset, so reading the file back must decode with
        // that same charset.
        byte[] bytes = value.getBytes();
        VoidResult result = storage.storageProvider.storage.save(key, bytes);
        if (!result.isSuccess) {
            storage.logger.log(result.error.describe());
        } else {
            // names of files that are no longer needed after this write
            ArrayList<String> obsoleteNames = new ArrayList<>();
            synchronized (storage.lock) {
                // For example, with keys a and b in the map, saving b at the current version
                // removes a from the map and deletes file a.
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
