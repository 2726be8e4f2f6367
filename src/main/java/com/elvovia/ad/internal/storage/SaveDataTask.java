/*
 * Writes one snapshot of data to a file named after its version. It then decides, under the shared
 * Storage lock, which file is stale: if the version still matches the latest update time, the new
 * file becomes current and the previous current file is removed; otherwise the file just written
 * is removed, and the removal runs outside the lock.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.util.VoidResult;

public class SaveDataTask implements Runnable {
    public final Storage storage;
    public final byte[] data;
    public final long version;
    public SaveDataTask(Storage storage, byte[] data, long version) {
        this.storage = storage;
        this.data = data;
        this.version = version;
    }
    @Override
    public void run() {
        // Version 42 gives mua-42, so each version writes its own file and never overwrites the
        // current one in place.
        String fileName = "mua-" + version;
        VoidResult result = storage.storageProvider.storage.save(fileName, data);
        if (!result.isSuccess) {
            storage.logger.log(result.error.describe());
        } else {
            // the file name that is no longer needed after this write
            String obsoleteFileName;
            synchronized (storage.lock) {
                if (storage.mediaUserAttributesUpdatedAtMs == version) {
                    obsoleteFileName = storage.dataFileName;
                    storage.dataFileName = fileName;
                } else {
                    obsoleteFileName = fileName;
                }
            }
            if (obsoleteFileName != null) {
                storage.removeFile(obsoleteFileName);
            }
        }
    }
}
