/*
 * Wraps file operations on one subdirectory named com.elvovia under a given parent and turns each
 * one into a result object that carries either a value or an AdError whose type names the
 * operation and whose message holds the path. Every method that takes a name resolves it through
 * getFile, so all files sit directly in that subdirectory. save writes to a temporary file in the
 * same directory, syncs it and renames it over the target. load and delete first call length and
 * exists and pass their failures through unchanged. SecurityException, IOException and, in load,
 * OutOfMemoryError are caught and mapped to distinct error types.
 */
package com.elvovia.ad.internal.storage;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.util.HttpResult;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileStorage {

    /**
     * When this directory does not exist, list reports a failure, exists returns false, and save
     * fails with an IOException from createTempFile.
     */
    @NonNull
    public final File dir;
    @NonNull
    public final AdLogger logger;

    public FileStorage(@NonNull File parentDirectory, @NonNull AdLogger logger) {
        this.dir = new File(parentDirectory, "com.elvovia");
        this.logger = logger;
    }

    /**
     * The list of files in the directory `dir`.
     */
    @NonNull
    public HttpResult<List<String>> list() {
        File[] files;
        try {
            files = dir.listFiles();
        } catch (SecurityException e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                    "Data directory path: " + dir.getAbsolutePath(), e, null));
        }
        // null when the directory is missing or cannot be read
        if (files == null) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                    "Data directory path: " + dir.getAbsolutePath(), null, null));
        }
        // Only bare names are kept, in the order listFiles returns them, which is unspecified; the
        // temporary files a save is still writing are listed too.
        List<String> nameList = new ArrayList<>();
        for (File f : files) {
            nameList.add(f.getName());
        }
        return HttpResult.ok(nameList);
    }

    /**
     * The existence of a file.
     * @param fileName The name of the file to check the existence of.
     */
    @NonNull
    public HttpResult<Boolean> exists(String fileName) {
        // A missing file or directory gives ok(false) rather than a failure; only a
        // SecurityException thrown by the check becomes an error.
        File file = getFile(fileName);
        try {
            return HttpResult.ok(file.exists());
        } catch (SecurityException e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    /**
     * The size of a file.
     * @param fileName The name of the file to check the size of.
     */
    @NonNull
    public HttpResult<Integer> length(String fileName) {
        File file = getFile(fileName);
        try {
            // File.length returns 0 for a missing file, so a missing file yields ok(0) and not a
            // failure; load relies on this int to size its buffer.
            return HttpResult.ok((int)file.length());
        } catch (SecurityException e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    /**
     * Save bytes into a file.
     * @param fileName The name of the file to save into.
     * @param b The bytes to save.
     */
    @NonNull
    public VoidResult save(@NonNull String fileName, @NonNull byte[] b) {
        File file = getFile(fileName);
        FileOutputStream outputStream = null;
        File tmpFile = null;
        try {
            // Writing under a temporary name in the same directory lets the rename replace the
            // target in one step, so a reader sees either the old bytes or the complete new ones,
            // never a partial write.
            tmpFile = File.createTempFile("tmp", null, dir);
            outputStream = new FileOutputStream(tmpFile);
            outputStream.write(b);
            outputStream.flush();
            // sync pushes the bytes to the storage device before the rename, so the target name is
            // not switched to a file whose contents are still only buffered.
            outputStream.getFD().sync();
            // If the rename fails, the finally block deletes the temporary file and any previous
            // target stays as it was.
            if (!tmpFile.renameTo(file)) {
                return VoidResult.failure(new AdError(
                        AdErrorType.FIVE_DIRECTORY_SAVE_DATA_RENAME_FAILED,
                        "File path: " + file.getAbsolutePath()));
            }
            // set readable permission to true but for all users (instead of one user - that's why also set 'false' here)
            if (!file.setReadable(true, false)) {
                return VoidResult.failure(new AdError(
                        AdErrorType.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED,
                        "File path: " + file.getAbsolutePath(), null, null));
            }
            return VoidResult.ok();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        } catch (IOException e) {
            return VoidResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        } finally {
            // Closing runs after the rename and after the result is chosen; a failure to close is
            // swallowed and never changes the returned result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
            // the temporary file is left only when the write or the rename failed
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Load bytes from a file.
     * @param fileName The name of the file to load from.
     */
    @NonNull
    public HttpResult<FileData> load(@NonNull String fileName) {
        // The length is read first so the buffer can be sized exactly; for a missing file it is 0,
        // and then FileInputStream throws FileNotFoundException, which is reported as the IO error
        // type.
        HttpResult<Integer> result = length(fileName);
        if (!result.isSuccess) {
            return HttpResult.failure(result.error);
        }
        int length = result.value;
        File file = getFile(fileName);
        BufferedInputStream inputStream = null;
        try {
            // The buffer is allocated before the stream opens, so if this throws OutOfMemoryError,
            // inputStream is still null and finally has nothing to close.
            byte[] b = new byte[length];
            inputStream = new BufferedInputStream(new FileInputStream(file));
            int cur = 0;
            int remainingLengthToRead = length;
            // give up after 16 read calls
            int iterCount = 0;
            // read may return fewer bytes than requested, so the loop accumulates into b: for a
            // 10-byte file, reads of 4 and then 6 bytes leave cur at 10 after two calls. A return
            // of 0 still counts toward the cap, so a stalled stream cannot loop forever.
            while (cur < length && iterCount < 16) {
                int readLength = inputStream.read(b, cur, remainingLengthToRead);
                if (readLength >= 0) {
                    cur += readLength;
                    remainingLengthToRead -= readLength;
                    iterCount += 1;
                } else {
                    // -1 means the file ended before the length measured earlier, for example
                    // because it shrank between the two steps.
                    return HttpResult.failure(new AdError(
                            AdErrorType.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF));
                }
            }
            // Reached only when 16 read calls did not fill the buffer.
            if (cur < length) {
                return HttpResult.failure(new AdError(
                        AdErrorType.FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD));
            }
            // If the file grew after it was measured, the bytes past the measured length are not
            // read.
            return HttpResult.ok(new FileData(b, length));
        } catch (OutOfMemoryError e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                    "File path: " + file.getAbsolutePath(), e, null));
        } catch (SecurityException e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        } catch (IOException e) {
            return HttpResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    /**
     * Delete a file.
     * @param fileName The name of the file to delete.
     */
    @NonNull
    public VoidResult delete(@NonNull String fileName) {
        // A missing file counts as success, so deleting twice is harmless, and after this check a
        // false from File.delete means a real failure.
        HttpResult<Boolean> isExistsResult = exists(fileName);
        if (!isExistsResult.isSuccess) {
            return VoidResult.failure(isExistsResult.error);
        }
        boolean isExists = isExistsResult.value;
        if (!isExists) {
            return VoidResult.ok();
        }
        File file = getFile(fileName);
        try {
            if (!file.delete()) {
                return VoidResult.failure(new AdError(
                        AdErrorType.FIVE_DIRECTORY_FILE_DELETE_FAILED,
                        "File path: " + file.getAbsolutePath(), null, null));
            }
            return VoidResult.ok();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(
                    AdErrorType.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    @NonNull
    public final File getFile(@NonNull String name) {
        // A new File is built on each call and nothing is cached, so each operation sees the file
        // system as it is at that moment.
        return new File(dir, name);
    }

}
