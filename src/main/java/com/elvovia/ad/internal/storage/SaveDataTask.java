package com.elvovia.ad.internal.storage;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.util.VoidResult;

public class SaveDataTask implements Runnable {
    public final Storage cache;
    public final byte[] data;
    public final long version;
    public SaveDataTask(Storage cache, byte[] data, long version) {
        this.cache = cache;
        this.data = data;
        this.version = version;
    }
    @Override
    public void run() {
        Storage storage = cache;
        byte[] data = this.data;
        long version = this.version;
        String fileName = "mua-" + version;
        VoidResult result = ((FileStorage) storage.storageProvider.storage).save(fileName, data);
        if (!result.isSuccess) {
            AdLogger logger = storage.logger;
            AdError error = result.error;
            logger.log(error.describe());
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
