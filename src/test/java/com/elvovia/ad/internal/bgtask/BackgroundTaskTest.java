/*
 * Tests for the background task machinery: TaskQueue worker threads, AdLoader tracking requests,
 * the request ErrorBeaconTask sends, and TaskScheduler's ordering, wake-up and retry behaviour.
 * Tasks made by the task helper record their name and thread in shared fields that the assertions
 * read. The scheduler tests use a queue with zero workers, insert PendingTask entries directly
 * under queue.lock and call runTasks by hand, so only the scheduler decides when each task runs.
 */
package com.elvovia.ad.internal.bgtask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.elvovia.ad.*;
import com.elvovia.ad.internal.*;
import com.elvovia.ad.internal.ad.*;
import com.elvovia.ad.internal.beacon.BeaconRequestData;
import com.elvovia.ad.internal.bgtask.BackgroundTask.TaskType;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.idfa.UserIdentity;
import com.elvovia.ad.internal.storage.*;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.server.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdLogger logger = new AdLogger("test");
    /**
     * Synchronized, and lastThread volatile, because tasks write them from worker or scheduler
     * threads while the test thread polls.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile String lastThread;
    private StandInServer server;
    private UrlBuilder urlBuilder;

    @Before
    public void setUp() throws IOException {
        server = new StandInServer();
        urlBuilder = new UrlBuilder(UserIdentity.loadOrCreate(context), new UrlBuilder.AudioState(context), server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void queueRunsEnqueuedTasksOnItsWorkerThreads() throws Exception {
        // Two workers; the task runs on one of them, whose name starts with the scheduler's class
        // name and a colon.
        TaskQueue queue = new TaskQueue(2, new Clock(), logger);
        queue.enqueue(task(TaskType.AdRequest, "task", true, null));
        waitFor(() -> log.size() == 1);
        assertTrue(lastThread.startsWith(TaskScheduler.class.getName() + ":"));

        server.answer("/imp", 200, "");
        Storage storage = new Storage(new FileStorage(context.getFilesDir(), logger), logger);
        // sendTracking goes through the same queue; the request keeps the caller's id parameter
        // and gains the user id as u.
        new AdLoader(queue, new HttpClient(5000), storage, logger, urlBuilder).sendTracking(server.baseUrl() + "/imp?id=7");
        waitFor(() -> server.requestsTo("/imp").size() == 1);
        Uri sent = Uri.parse("http://x/?" + server.requestsTo("/imp").get(0).query);
        assertEquals("7", sent.getQueryParameter("id"));
        assertEquals(urlBuilder.userIdentity.userId, sent.getQueryParameter("u"));
    }

    @Test
    public void errorBeaconSendsErrorChainAdAndHeaders() throws Exception {
        AdBuilder builder = new AdBuilder();
        builder.contentKey = "ck-1";
        builder.createdAtMs = 1700000000000L;
        builder.ccId = new CreativeCampaignId(11, 22, 33);
        builder.mainResource = new Resource("http://127.0.0.1/m.mp4", null, 1, 1);
        AdError root = new AdError(AdErrorType.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION);
        AdError middle = new AdError(AdErrorType.HTTP_CLIENT_IO_EXCEPTION, "middle", null, root);
        // A three-level cause chain: the outer error's code is sent as dc and the causes' codes
        // follow as a comma-separated list.
        AdError error = new AdError(AdErrorType.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, "play\nfailed", new IOException("disk"), middle);
        server.answer("/err", 200, "");
        // execute is called directly, outside any queue, and reports success for the 200 answer.
        assertTrue(new ErrorBeaconTask(new BeaconRequestData(builder.build(), 1234L,
                new BeaconRequestData.Options("slot-1", FiveAdFormat.FULLSCREEN, true), false, error, PlayerType.FULL_CACHE_PLAYER),
                urlBuilder, new HttpClient(5000), logger).execute());

        StandInServer.Request request = server.requestsTo("/err").get(0);
        assertEquals("POST", request.method);
        Uri sent = Uri.parse("http://x/?" + request.query);
        // Expected: error category and code, cause codes, the ad's content key, creation time and
        // the three cc id parts, player type, the 1234 passed in as it, the check flag as 1, slot,
        // format, v as 0.00 and the user id.
        String[][] expected = {{"c", "" + error.getCategory().toInt()}, {"dc", "4001"}, {"cause", "6001,3007"},
                {"t", "ck-1"}, {"at", "1700000000000"}, {"a", "11"}, {"av", "22"}, {"cr", "33"}, {"pt", "FULL_CACHE_PLAYER"},
                {"it", "1234"}, {"chk", "1"}, {"s", "slot-1"}, {"f", "FULLSCREEN"}, {"v", "0.00"}, {"u", urlBuilder.userIdentity.userId}};
        for (String[] param : expected) {
            assertEquals(param[0], param[1], sent.getQueryParameter(param[0]));
        }
        // The newline in the message is sent as a space, since a header value is a single line.
        assertEquals("play failed", request.header("X-Error-Message"));
        assertEquals("java.io.IOException", request.header("X-Error-Exception"));
        assertEquals("disk", request.header("X-Error-Exception-Message"));
    }

    @Test
    public void schedulerRunsDueTasksByTypeCodeAndRegistersOneWakeUp() throws Exception {
        // Zero workers, so nothing runs unless runTasks is called or the scheduler thread wakes.
        TaskQueue queue = new TaskQueue(0, new Clock(), logger);
        TaskScheduler scheduler = new TaskScheduler(0, queue, new Clock(), logger);
        long now = System.currentTimeMillis();
        add(queue, task(TaskType.ErrorBeaconRequest, "error", true, null), now - 10);
        add(queue, task(TaskType.AdBeaconRequest, "beacon", true, null), now);
        add(queue, task(TaskType.OmidJsLibRequest, "omid", true, null), now - 5);
        add(queue, task(TaskType.AdBeaconRequest, "late", true, null), now + 120000);
        PendingTask soon = add(queue, task(TaskType.AdRequest, "soon", true, null), now + 60000);

        TaskScheduler.runTasks(scheduler, false);
        // The due tasks do not run in runAtMs order (error is the oldest yet runs last); the order
        // follows their task types.
        assertEquals(Arrays.asList("beacon", "omid", "error"), log);
        assertEquals(2, queue.tasks.size());
        // The two future tasks stay queued, and the wake-up is set for the earlier one, soon at
        // now + 60000.
        assertEquals(Long.valueOf(now + 60000), scheduler.nextWakeUpTime);
        // nothing due again, a second later: the wake-up already registered stays the only one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TaskScheduler.runTasks(scheduler, false);
        // Equal next and last scheduled times on the scheduler's looper mean only one wake-up is
        // queued.
        assertEquals(shadowOf(scheduler.thread.getLooper()).getNextScheduledTaskTime(),
                shadowOf(scheduler.thread.getLooper()).getLastScheduledTaskTime());

        // when the wake-up fires, the scheduler thread runs what is due by then
        synchronized (queue.lock) {
            // Moved to now under the lock so soon is due when the wake-up fires; late stays in the
            // future and does not run.
            soon.runAtMs = now;
        }
        // Advancing Robolectric's clock by 60 seconds reaches the registered wake-up time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> log.size() == 4);
        assertEquals(scheduler.tag, lastThread);
    }

    @Test
    public void failedTaskRetriesWithBackoffThenIsGivenUp() throws Exception {
        TaskQueue queue = new TaskQueue(0, new Clock(), logger);
        TaskScheduler scheduler = new TaskScheduler(0, queue, new Clock(), logger);
        WakeLockState wakeLock = new WakeLockState();
        // A task that returns false and carries a wake lock state.
        PendingTask failing = add(queue, task(TaskType.AdBeaconRequest, "fail", false, wakeLock), 0);
        for (int retry = 0; retry < 3; ++retry) {
            long before = System.currentTimeMillis();
            TaskScheduler.runTasks(scheduler, false);
            long after = System.currentTimeMillis();
            assertEquals(retry + 1, failing.retryCount);
            // Each failure moves runAtMs to the run time plus 60000 ms shifted left by the retry
            // count: 60 s, then 120 s, then 240 s.
            assertTrue(failing.runAtMs >= before + (60000L << retry) && failing.runAtMs <= after + (60000L << retry));
            // The task stays queued and its wake lock active while it waits for the retry.
            assertTrue(queue.tasks.contains(failing) && wakeLock.active);
            synchronized (queue.lock) {
                // Made due again at once, so the loop does not wait out the backoff.
                failing.runAtMs = 0;
            }
        }
        // The fourth failure exceeds three retries: the task is dropped and its wake lock
        // released.
        TaskScheduler.runTasks(scheduler, false);
        assertEquals(4, log.size());
        assertTrue(queue.tasks.isEmpty());
        assertFalse(wakeLock.active);

        // a task that throws is given up at once
        WakeLockState thrownLock = new WakeLockState();
        // A null result makes execute throw, and no retry follows.
        add(queue, task(TaskType.AdBeaconRequest, "throw", null, thrownLock), 0);
        TaskScheduler.runTasks(scheduler, false);
        assertEquals(5, log.size());
        assertTrue(queue.tasks.isEmpty());
        assertFalse(thrownLock.active);
    }

    private PendingTask add(TaskQueue queue, BackgroundTask task, long runAtMs) {
        PendingTask pending = new PendingTask(task, runAtMs, 0);
        // Added under queue.lock, as every change to queued tasks here is, without going through
        // enqueue.
        synchronized (queue.lock) {
            queue.tasks.add(pending);
        }
        return pending;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    // logs its name and thread when run; answers `result`, or throws when it is null
    private BackgroundTask task(TaskType type, String name, Boolean result, WakeLockState wakeLock) {
        return new BackgroundTask(type, wakeLock) {
            @Override
            public boolean execute() {
                lastThread = Thread.currentThread().getName();
                log.add(name);
                if (result == null) {
                    throw new IllegalStateException("scripted failure");
                }
                return result;
            }
        };
    }
}
