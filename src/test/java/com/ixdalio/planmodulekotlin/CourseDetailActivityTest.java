/*
 * Robolectric tests for CourseDetailActivity showing course c1 of plan p1 for a signed-in user:
 * chapter rows, the status update after playback, and downloads over mobile data and wifi. setUp
 * builds the activity from an intent that names the plan and course, then waits until all three
 * chapters have loaded, because the list fills asynchronously. A test plays a chapter by building
 * PlanPlayerActivity from the intent the row started and passing that player's result back by
 * hand.
 */
package com.ixdalio.planmodulekotlin;

import static com.ixdalio.planmodulekotlin.PlanTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity;
import com.ixdalio.planmodulekotlin.activity.PlanPlayerActivity;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {
    private CourseDetailActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        PlanTestSupport.signedInMain();
        // The download store is initialised before the activity is built; the download buttons and
        // the file lookup in the last test use it.
        com.ixdalio.qx.download.Download.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
                .putExtra(CourseDetailActivity.PLAN_ID, "p1").putExtra(CourseDetailActivity.PLAN_NAME, "安全生产培训计划")
                .putExtra(CourseDetailActivity.COURSE_ID, "c1").putExtra(CourseDetailActivity.COURSE_NAME, "安全生产法规");
        activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.chapter_list);
        // Polls until the three chapter rows are bound, so every test starts from a filled list.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    /**
     * Reads the text of the TextView with the given id inside one list row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Sets Robolectric's active network to a connected one of the given type, which decides
     * whether a download asks before it starts.
     */
    private void network(int type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void listsChaptersWithDurationAndStudyStatus() {
        assertEquals("第一章 总则", text(row(list, 0), R.id.chapter_name));
        assertEquals("10:00", text(row(list, 0), R.id.duration));
        // Row statuses read completed, then studying, then not studied.
        assertEquals("已完成", text(row(list, 0), R.id.status));
        assertEquals("学习中", text(row(list, 1), R.id.status));
        assertEquals("未学习", text(row(list, 2), R.id.status));
        // A chapter that has not been downloaded shows the download label.
        assertEquals("下载", text(row(list, 2), R.id.load_tv));
    }

    @Test
    public void thePlayedRowShowsTheProgressThatThePlayerGaveBackAtOnce() {
        String video = "http://video.example/video/chapter-3.mp4";
        // Registers chapter 3's video as 750000 ms long with no preparation delay, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(750_000, 0));
        row(list, 2).performClick();
        // Clicking the row starts the player for a result; the test builds that player itself from
        // the intent.
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        PlanPlayerActivity player = Robolectric.buildActivity(PlanPlayerActivity.class, play.intent).setup().get();
        TestSupport.waitFor(() -> ((TextView) player.findViewById(R.id.media_player_title)).length() > 0);
        // Twenty simulated seconds of playback give the player progress to report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        player.finish(); // Android returns the result before the player's onStop sends the progress
        // Passes the player's result code and intent back as Android would; the third row's status
        // must then change from not studied to studying.
        shadowOf(activity).receiveResult(play.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        TestSupport.waitFor(() -> "学习中".equals(text(row(list, 2), R.id.status)));
    }

    @Test
    public void downloadsOnWifiAndAsksOnMobileData() {
        // On mobile data the download button first asks for consent in a dialog.
        network(ConnectivityManager.TYPE_MOBILE);
        row(list, 0).findViewById(R.id.load_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting records in the preferences that mobile-data downloads are allowed.
        assertTrue(new PreferenceUtils(activity).getCanUse3gDownload());
        TestSupport.waitFor(() -> "已下载".equals(text(row(list, 0), R.id.load_tv)));
        // Once the download finishes the button is hidden and the label reads downloaded.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.load_button).getVisibility());

        // On wifi no dialog is answered; the download starts from the click alone.
        network(ConnectivityManager.TYPE_WIFI);
        row(list, 1).findViewById(R.id.load_button).performClick();
        TestSupport.waitFor(() -> "已下载".equals(text(row(list, 1), R.id.load_tv)));
        // The second stored item in the plan's course-download group must have a file of exactly
        // 2000000 bytes, so the file was fully written.
        assertTrue(new java.io.File(com.ixdalio.qx.download.Download.getDownloadItemsByGroupAndType(
                "安全生产培训计划", "培训课程", 3).get(1).getLocation()).length() == 2_000_000);
    }
}
