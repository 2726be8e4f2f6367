/*
 * Robolectric tests of Storage and FileStorage: background tasks upload media user attributes and
 * download an OMID JS lib against a local HTTP server, then the tests check the files left in a
 * temporary folder. Each Storage is built over a FileStorage on that folder, and building a second
 * one on the same folder shows what is read back at start. Writes happen on the Storage's io
 * thread, so every check of files or stored values comes after drain. setUp starts the server and
 * makes the folder before each test.
 */
package com.elvovia.ad.internal.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.*;
import com.elvovia.ad.internal.bgtask.MediaUserAttributeTask;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.idfa.UserIdentity;
import com.elvovia.ad.internal.media_user_attribute.*;
import com.elvovia.ad.server.StandInServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * A fresh folder per test, so files() sees only what the current test wrote.
     */
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdLogger logger = new AdLogger("test");
    private final HttpClient httpClient = new HttpClient(5000);
    private StandInServer server;
    private UrlBuilder urlBuilder;
    private File parent;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // Pointing the UrlBuilder at the local server makes the tasks' requests land there; its
        // userId is later expected back as the "u" parameter.
        urlBuilder = new UrlBuilder(UserIdentity.loadOrCreate(context), new UrlBuilder.AudioState(context), server.baseUrl());
        parent = tmp.newFolder();
    }

    @After
    public void tearDown() {
        // Stopping the server each test frees its port and handler thread.
        server.close();
    }

    @Test
    public void attributesAreSentStoredReplacedAndRestored() throws Exception {
        server.answer("/mua", 200, "");
        Storage storage = newStorage();
        MediaUserAttributes first = attributes("age", "30", "tier", "gold/vip");
        assertTrue(new MediaUserAttributeTask(first, urlBuilder, httpClient, storage).execute());
        // Without drain, files() could list the folder before the io thread has written anything.
        drain(storage);
        Uri sent = Uri.parse("http://x/?" + server.requestsTo("/mua").get(0).query);
        // Pairs are numbered in list order: the first attribute goes to k0/v0, the second to
        // k1/v1.
        assertEquals(Arrays.asList("age", "30", "tier", "gold/vip", urlBuilder.userIdentity.userId),
                Arrays.asList(sent.getQueryParameter("k0"), sent.getQueryParameter("v0"), sent.getQueryParameter("k1"),
                        sent.getQueryParameter("v1"), sent.getQueryParameter("u")));
        // Exactly one file, named "mua-" plus the update time in ms, e.g. "mua-1700" for
        // mediaUserAttributesUpdatedAtMs 1700.
        assertEquals(Collections.singletonList("mua-" + storage.mediaUserAttributesUpdatedAtMs), files());
        // A second Storage on the same folder reads the saved file back, as after a restart.
        Storage restored = newStorage();
        assertArrayEquals(first.toBytes(), restored.mediaUserAttributes);
        assertEquals(storage.mediaUserAttributesUpdatedAtMs, restored.mediaUserAttributesUpdatedAtMs);

        // a second upload replaces the first file (a version is the upload's ms)
        Thread.sleep(5);
        MediaUserAttributes second = attributes("age", "31");
        assertTrue(new MediaUserAttributeTask(second, urlBuilder, httpClient, storage).execute());
        drain(storage);
        // The 5 ms sleep makes the second upload's ms differ, so the file name changes and the old
        // file is expected to be gone.
        assertNotEquals(restored.mediaUserAttributesUpdatedAtMs, storage.mediaUserAttributesUpdatedAtMs);
        assertEquals(Collections.singletonList("mua-" + storage.mediaUserAttributesUpdatedAtMs), files());
        assertArrayEquals(second.toBytes(), newStorage().mediaUserAttributes);
    }

    @Test
    public void omidJsLibIsStoredOnceAndRestored() throws Exception {
        server.answer("/omid.js", 200, "var omid = 1;");
        String url = server.baseUrl() + "/omid.js?v=1";
        Storage storage = newStorage();
        assertNull(storage.get(url));
        assertTrue(new OmidJsLibTask(url, httpClient, storage, logger).execute());
        drain(storage);
        assertEquals("var omid = 1;", storage.get(url));
        assertEquals(Collections.singletonList("omidjs-" + StringNormalizer.normalize(url)), files());
        // a lib already stored is kept as it is
        server.answer("/omid.js", 200, "var omid = 2;");
        // The task still reports success although the server now serves a different body; the copy
        // already stored under this URL is kept.
        assertTrue(new OmidJsLibTask(url, httpClient, storage, logger).execute());
        drain(storage);
        assertEquals("var omid = 1;", newStorage().get(url));

        // a newer lib replaces the older one
        String url2 = server.baseUrl() + "/omid.js?v=2";
        assertTrue(new OmidJsLibTask(url2, httpClient, storage, logger).execute());
        drain(storage);
        // Storing the v=2 lib drops the v=1 one, so only one lib is kept at a time.
        assertNull(storage.get(url));
        assertEquals(Collections.singletonList("omidjs-" + StringNormalizer.normalize(url2)), files());
        assertEquals("var omid = 2;", newStorage().get(url2));

        // an HTTP error page is not stored: the task fails (and is retried), the lib stored before stays
        server.answer("/omid.js", 404, "<h1>Not Found</h1>");
        String url3 = server.baseUrl() + "/omid.js?v=3";
        // A 404 makes execute return false and nothing is saved under url3.
        assertFalse(new OmidJsLibTask(url3, httpClient, storage, logger).execute());
        drain(storage);
        assertNull(storage.get(url3));
        assertEquals(Collections.singletonList("omidjs-" + StringNormalizer.normalize(url2)), files());
        assertEquals("var omid = 2;", newStorage().get(url2));
    }

    @Test
    public void fileStorageRulesAndRestoreOfLeftovers() throws Exception {
        FileStorage fileStorage = new FileStorage(parent, logger);
        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
        // a missing folder: listing and saving fail, a Storage makes it
        assertEquals(AdErrorType.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, fileStorage.list().error.type);
        assertEquals(AdErrorType.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION, fileStorage.save("a", hello).error.type);
        // Building a Storage creates the directory that FileStorage itself does not.
        new Storage(fileStorage, logger);
        assertTrue(fileStorage.dir.isDirectory());
        // round trip, with no temporary file left
        assertTrue(fileStorage.save("a", hello).isSuccess);
        FileData data = fileStorage.load("a").value;
        // Only the first length bytes of the buffer are decoded, since bytes may be longer than
        // the data.
        assertEquals("hello", new String(data.bytes, 0, data.length, StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("a"), files());
        // a missing file
        assertFalse(fileStorage.exists("b").value);
        assertEquals(AdErrorType.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION, fileStorage.load("b").error.type);
        // Deleting a file that is not there still counts as success.
        assertTrue(fileStorage.delete("b").isSuccess);
        assertTrue(fileStorage.delete("a").isSuccess);
        assertFalse(fileStorage.exists("a").value);

        // restore keeps the newest attributes, removes older ones and leaves other files alone
        fileStorage.save("mua-100", hello);
        fileStorage.save("mua-200", "newest".getBytes(StandardCharsets.UTF_8));
        fileStorage.save("notes.txt", hello);
        // At start Storage picks the mua- file with the largest number (200 over 100), deletes the
        // older one and leaves files without that prefix untouched.
        Storage storage = newStorage();
        assertEquals(200, storage.mediaUserAttributesUpdatedAtMs);
        assertEquals("newest", new String(storage.mediaUserAttributes, StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("mua-200", "notes.txt"), files());
    }

    @Test
    public void failedUploadLeavesStorageUnchanged() throws Exception {
        server.answer("/mua", 500, "");
        Storage storage = newStorage();
        assertFalse(new MediaUserAttributeTask(attributes("age", "30"), urlBuilder, httpClient, storage).execute());
        drain(storage);
        // A 500 answer leaves no attributes in memory and no file on disk.
        assertNull(storage.mediaUserAttributes);
        assertTrue(files().isEmpty());
    }

    @Test
    public void userIdIsKeptAndHashIgnoresOrder() {
        // A second loadOrCreate returns the saved id instead of making a new one.
        assertEquals(UserIdentity.loadOrCreate(context).userId, UserIdentity.loadOrCreate(context).userId);
        byte[] hash = attributes("a", "1", "b", "2").computeHash();
        assertArrayEquals(hash, attributes("b", "2", "a", "1").computeHash());
        assertFalse(Arrays.equals(hash, attributes("a", "2", "b", "1").computeHash()));
    }

    /**
     * Each call builds a new Storage over the same folder, which runs its start-up restore again.
     */
    private Storage newStorage() {
        return new Storage(new FileStorage(parent, logger), logger);
    }

    private List<String> files() {
        List<String> names = new FileStorage(parent, logger).list().value;
        // Sorted so assertions do not depend on the order in which the listing returns names.
        Collections.sort(names);
        return names;
    }

    /**
     * Arguments are key, value pairs, e.g. ("a","1","b","2") gives [a=1, b=2]; an odd count throws
     * at keysAndValues[i + 1].
     */
    private static MediaUserAttributes attributes(String... keysAndValues) {
        List<MediaUserAttribute> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            list.add(new MediaUserAttribute(keysAndValues[i], keysAndValues[i + 1]));
        }
        return new MediaUserAttributes(list);
    }

    // waits until the storage's io thread has written what was posted before
    private static void drain(Storage storage) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is posted to the same handler as the writes, so it runs only after every
        // write posted before it.
        storage.ioThread.getHandler().post(done::countDown);
        // The 10 s bound makes a stuck io thread fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
