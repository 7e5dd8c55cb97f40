/*
 * Tests the Download queue against videos served by the test backend: queueing, pausing, resuming
 * from saved bytes, failure, deletion, a copy for each plan, and reloading saved items after init.
 * Items report progress through their status and size fields, which the tests poll with waitFor.
 * stallVideos on the backend holds the responses so a download can be caught part way. Finished
 * items reach status 3, and assertWhole compares their file with the bytes the backend serves.
 */
package com.ixdalio.qx.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixdalio.qx.download.entity.DownloadItem;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
    }

    /** A chapter video on the app's own host; the backend setting sends it to the stand-in. */
    public static DownloadItem item(String video, String plan) {
        DownloadItem item = new DownloadItem();
        item.setUrl("http://learning.example/video/" + video);
        item.setTitle(video);
        // Group title and type, together with a status, are the keys
        // getDownloadItemsByGroupAndType filters on.
        item.setGroup_title(plan);
        item.setType("培训计划");
        return item;
    }

    public static void waitForStatus(DownloadItem item, int status) {
        TestSupport.waitFor(() -> item.getStatus() == status);
    }

    /**
     * The byte-for-byte comparison means a resumed download must have added the rest of the file
     * at the right offset.
     */
    public static void assertWhole(DownloadItem item, String video) throws Exception {
        assertArrayEquals(TestSupport.backend().videoBytes(video), Files.readAllBytes(new File(item.getLocation()).toPath()));
    }

    @Test
    public void queuesDownloadsPausesResumesFailsAndDeletes() throws Exception {
        List<Intent> finished = new ArrayList<>();
        // Collects finish broadcasts; one arrives for each item that completes, so a and b make
        // two.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(Download.DOWNLOAD_FINISHED_ACTION));
        DownloadItem a = item("chapter-3.mp4", "安全生产"), b = item("chapter-1.mp4", "安全生产");
        // Stalling keeps a from finishing, so its partial state can be checked. a, started first,
        // gets 2 and b waits at 1, and only a's size grows.
        TestSupport.backend().stallVideos(true);
        Download.start(a);
        Download.start(b);
        assertEquals(2, (int) a.getStatus());
        assertEquals(1, (int) b.getStatus());
        TestSupport.waitFor(() -> a.getDownload_size() > 0);
        // The total size is known from the response before any bytes are saved.
        assertEquals(3_000_000, a.getTotal_size());

        // stop puts the running item back to 1. The file on disk holds exactly the bytes counted,
        // which the resume relies on.
        Download.stop();
        long paused = a.getDownload_size();
        assertEquals(1, (int) a.getStatus());
        assertTrue(paused < a.getTotal_size());
        assertEquals(paused, new File(a.getLocation()).length());
        assertEquals(1, (int) b.getStatus());

        TestSupport.backend().stallVideos(false);
        Download.start(a); // waits behind b, then goes on from its bytes
        waitForStatus(a, 3);
        // a was queued behind b, so by the time a is done b has finished too.
        assertEquals(3, (int) b.getStatus());
        assertWhole(a, "chapter-3.mp4");
        assertWhole(b, "chapter-1.mp4");
        assertTrue(a.getLocation().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        TestSupport.waitFor(() -> finished.size() == 2);

        DownloadItem missing = item("chapter-9.mp4", "安全生产");
        // The backend has no chapter-9 video, so this item ends at status -1.
        Download.start(missing);
        waitForStatus(missing, -1);

        // delete removes the file and the record. The finished list for the plan keeps only b, and
        // the failed item still counts as unfinished.
        Download.delete(a);
        assertFalse(new File(a.getLocation()).exists());
        assertEquals(List.of(b), Download.getDownloadItemsByGroupAndType("安全生产", "培训计划", 3));
        assertEquals(List.of(missing), Download.getUnfinishedDownloadItems());
    }

    @Test
    public void theSameVideoInTwoPlansIsDownloadedForEach() throws Exception {
        // The same URL in a second plan is not treated as already done: the second item gets a
        // whole file at its own location and is listed under its own plan.
        DownloadItem first = item("chapter-1.mp4", "安全生产"), second = item("chapter-1.mp4", "消防安全");
        Download.start(first);
        waitForStatus(first, 3);
        Download.start(second);
        waitForStatus(second, 3);
        assertWhole(second, "chapter-1.mp4");
        assertEquals(List.of(second), Download.getDownloadItemsByGroupAndType("消防安全", "培训计划", 3));
    }

    @Test
    public void itemsSurviveARestartAndGoOnWhereTheyStopped() throws Exception {
        DownloadItem done = item("chapter-1.mp4", "安全生产"), part = item("chapter-3.mp4", "职业技能");
        Download.start(done);
        waitForStatus(done, 3);
        TestSupport.backend().stallVideos(true);
        Download.start(part);
        TestSupport.waitFor(() -> part.getDownload_size() > 0);
        // This leaves part half saved. init then rebuilds the records, and the rebuilt item is a
        // new object with the same status, size and location.
        Download.stop();
        TestSupport.backend().stallVideos(false);

        Download.init(RuntimeEnvironment.getApplication()); // what the application does when it starts again
        DownloadItem back = Download.getUnfinishedDownloadItems().get(0);
        assertNotSame(part, back);
        assertEquals(1, (int) back.getStatus());
        assertEquals(part.getDownload_size(), back.getDownload_size());
        assertEquals(part.getLocation(), back.getLocation());
        // Only the plan with a finished item appears, not the plan holding the partial one.
        List<DownloadItem> groups = Download.getAllTrainFinishedDownloadItems();
        assertEquals(1, groups.size());
        assertEquals("安全生产", groups.get(0).getGroup_title());
        assertEquals(done.getLocation(), Download.getDownloadItemsByGroupAndType("安全生产", "培训计划", 3).get(0).getLocation());

        // Starting the rebuilt item again finishes the file from where it stopped.
        Download.start(back);
        waitForStatus(back, 3);
        assertWhole(back, "chapter-3.mp4");
    }
}
