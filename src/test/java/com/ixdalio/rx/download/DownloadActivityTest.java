/*
 * Drives the download screen's two fragments, tagged "downloading" and "downloaded", while
 * Download fetches items from the test backend. One test checks that an unfinished row reacts to
 * the network type on retry, and that pausing a running row starts the next one. It then checks
 * that all three rows finish once the backend stops stalling. The other test groups finished items
 * by plan, expands a group to play a child, and deletes both children in edit mode. In both tests,
 * status -1 goes with the failed label, and waiting for status 3 is followed by rows leaving the
 * downloading list.
 */
package com.ixdalio.rx.download;

import static com.ixdalio.qx.download.DownloadTest.item;
import static com.ixdalio.qx.download.DownloadTest.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.qx.R;
import com.ixdalio.qx.download.Download;
import com.ixdalio.qx.download.entity.DownloadItem;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private DownloadActivity activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
    }

    /**
     * Finds the list inside the fragment registered under the given tag.
     */
    private RecyclerView list(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.list);
    }

    /** Lays the list out afresh (rows bind their state then) and gives the row's view. */
    private View row(RecyclerView list, int position) {
        TestSupport.waitFor(() -> true);
        // Measuring and laying out at a fixed 480 by 1600 size makes the RecyclerView create and
        // bind its view holders. Without this layout, findViewHolderForAdapterPosition can return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tapButton(int position) {
        row(list("downloading"), position).findViewById(R.id.download_button).performClick();
    }

    @Test
    public void unfinishedRowsPauseResumeAndRetryWhenTheNetworkAllows() {
        DownloadItem failed = item("chapter-2.mp4", "安全生产");
        // With the backend stopped the download fails and reaches status -1. The backend is
        // restored before the screen opens.
        TestSupport.backend().stop();
        Download.start(failed);
        waitForStatus(failed, -1);
        TestSupport.useBackend();
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals("下载失败", text(row(list("downloading"), 0), R.id.download_tv));

        tapButton(0); // mobile data only, not allowed for downloads
        assertEquals(activity.getString(R.string.label_no_mobile_network_download), ShadowToast.getTextOfLatestToast());
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // With no active network the tap is refused with a different toast, and the item keeps
        // status -1.
        network.setDefaultNetworkActive(false);
        tapButton(0);
        assertEquals(activity.getString(R.string.label_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, (int) failed.getStatus());

        // A connected Wi-Fi network is made the active one, so the following taps are allowed.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        network.setDefaultNetworkActive(true);
        network.setActiveNetworkInfo(wifi);
        DownloadItem running = item("chapter-3.mp4", "安全生产"), waiting = item("chapter-1.mp4", "安全生产");
        // Stalling keeps video downloads from finishing, so the first item stays mid-download
        // until its size is above zero.
        TestSupport.backend().stallVideos(true);
        Download.start(running);
        Download.start(waiting);
        TestSupport.waitFor(() -> running.getDownload_size() > 0);
        // Rows are in this order: the failed item, the running one, and the waiting one, which is
        // labelled as paused.
        assertEquals("已暂停", text(row(list("downloading"), 2), R.id.download_tv));
        View button = row(list("downloading"), 1).findViewById(R.id.download_button);
        button.performClick(); // pausing the running one starts the next row
        // After the pause, the two items hold statuses 1 and 2 respectively.
        assertEquals(1, (int) running.getStatus());
        assertEquals(2, (int) waiting.getStatus());
        button.performClick(); // tapped again before the row is bound anew: resumes it

        tapButton(0); // retry
        // Once stalling is lifted, every item must finish, including the retried one, and the
        // downloading list empties.
        TestSupport.backend().stallVideos(false);
        waitForStatus(failed, 3);
        waitForStatus(running, 3);
        waitForStatus(waiting, 3);
        TestSupport.waitFor(() -> list("downloading").getAdapter().getItemCount() == 0);
    }

    @Test
    public void finishedOnesGroupByPlanPlayAndGoInEditMode() {
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The empty-state text sits beside the list in the same parent.
        TextView empty = ((View) list("downloaded").getParent()).findViewById(R.id.text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().startsWith("没有已下载的课程"));

        // Two items share one plan and the third has another, so two group rows are expected.
        DownloadItem first = item("chapter-1.mp4", "安全生产"), second = item("chapter-2.mp4", "安全生产"),
                other = item("chapter-3.mp4", "职业技能");
        Download.start(first);
        Download.start(second);
        Download.start(other);
        waitForStatus(other, 3);
        RecyclerView list = list("downloaded");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        View plan = row(list, 0);
        assertEquals("2课件", text(plan, R.id.downloaded_count_tv));
        // The second group's type label is hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.downloaded_type_tv).getVisibility());

        // Clicking a group expands it to four rows: the group, its two children, and the other
        // group.
        plan.performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        row(list, 1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixdalio.planmodulekotlin.activity.PlanPlayerActivity", play.getComponent().getClassName());
        assertEquals("file://" + first.getLocation(), play.getStringExtra("ARG_VIDEO_PATH"));

        shadowOf(activity).clickMenuItem(R.id.download_edit);
        View delete = row(list, 1).findViewById(R.id.downloaded_child_delete_ib);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The second tap hits the same position because the remaining child moves up into it. The
        // empty group then disappears too, leaving one group, both files deleted and one finished
        // item stored.
        delete.performClick();
        row(list, 1).findViewById(R.id.downloaded_child_delete_ib).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("职业技能", text(row(list, 0), R.id.downloaded_title_tv));
        assertFalse(new File(first.getLocation()).exists());
        assertFalse(new File(second.getLocation()).exists());
        assertEquals(1, Download.getAllTrainFinishedDownloadItems().size());
    }
}
