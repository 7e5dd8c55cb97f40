/*
 * Robolectric tests for PlanPlayerActivity playing chapter 3 of a plan from a signed-in
 * MainActivity. They cover an empty path, saved progress, a face-check dialog that pauses
 * playback, progress sent to the backend and returned as a result, an ended plan, an unknown plan,
 * and keynote slides. play() opens the player through openPlanPlayer and builds the activity from
 * the intent that started. seconds() advances the main looper, which drives both playback and the
 * player's timed checks.
 */
package com.ixdalio.planmodulekotlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.mediakit.storage.ProgressStoreKt;
import com.ixdalio.planmodulekotlin.activity.PlanPlayerActivity;
import com.ixdalio.planmodulekotlin.activity.PlanVideo;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlanPlayerActivityTest {
    private static final String VIDEO = "http://video.example/video/chapter-3.mp4";
    private MainActivity main;

    @Before
    public void setUp() {
        main = PlanTestSupport.signedInMain();
        // Registers the video as a 600000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    /**
     * Returns once either a dialog or the title is showing, since an unknown plan stops the player
     * at a dialog before the title is set.
     */
    private ActivityController<PlanPlayerActivity> play(String planId, String chapterId, String keynote, boolean first) {
        PlanPlayerActivity.openPlanPlayer(main, new PlanVideo(VIDEO, "第三章 事故处理", planId, "c1", chapterId, keynote, 0, first));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PlanPlayerActivity> controller = Robolectric.buildActivity(PlanPlayerActivity.class, intent).setup();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                || ((TextView) controller.get().findViewById(R.id.media_player_title)).length() > 0);
        return controller;
    }

    private static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void clickDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyPathToastsAndOpensNothing() {
        // A path of a single space counts as empty: no activity starts and an empty-URL toast is
        // shown.
        PlanPlayerActivity.openPlanPlayer(main, new PlanVideo(" ", "t", "p1", "c1", "ch3", "", 0, true));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.media_label_empty_video_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstPlaySavesProgressStopsForTheFaceCheckAndSendsProgress() {
        ActivityController<PlanPlayerActivity> controller = play("p1", "ch3", "", true);
        PlanPlayerActivity player = controller.get();
        assertEquals("第三章 事故处理", ((TextView) player.findViewById(R.id.media_player_title)).getText().toString());
        seconds(12);
        // After 12 seconds the stored progress for this prefix and URL must be at least 6, so the
        // exact save moment does not matter.
        assertTrue(ProgressStoreKt.getProgress(player.getVideoPrefix(), VIDEO) >= 6);
        seconds(20);
        // By 32 simulated seconds the face-check dialog is showing.
        AlertDialog face = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(face.isShowing());
        clickDialog();
        // Accepting the dialog leads the player to request a permission; the test waits until that
        // request is recorded.
        TestSupport.waitFor(() -> shadowOf(player).getLastRequestedPermission() != null);
        int paused = ((android.widget.SeekBar) player.findViewById(R.id.media_player_progress)).getProgress();
        seconds(5);
        // The seek bar does not move over the next 5 seconds, so playback stays paused during the
        // check.
        assertEquals(paused, ((android.widget.SeekBar) player.findViewById(R.id.media_player_progress)).getProgress());

        // Pausing and stopping the activity sends progress; the backend must record 30 for
        // student01 and chapter ch3.
        controller.pause().stop();
        TestSupport.waitFor(() -> TestSupport.backend().planProgress("student01", "ch3") == 30);
        player.finish();
        // The player's result carries the same 30 under ARG_PLAY_PROCESS.
        assertEquals(30, shadowOf(player).getResultIntent().getIntExtra(PlanPlayerActivity.ARG_PLAY_PROCESS, 0));
    }

    @Test
    public void anEndedPlanStopsThePlayerAtThePlayStatusCheck() {
        PlanPlayerActivity player = play("p3", "p3ch1", "", true).get();
        // After 27 seconds a play-status check on plan p3 shows a dialog saying the plan has
        // ended, and confirming it closes the player.
        seconds(27);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("培训计划已结束，无法继续学习",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialog();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFailingFaceTimesRequestClosesThePlayer() {
        // For plan id nope the dialog appears at once, so play() returns on it before any title is
        // set.
        PlanPlayerActivity player = play("nope", "ch3", "", true).get();
        assertEquals("计划不存在", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialog();
        assertTrue(player.isFinishing());
    }

    @Test
    public void theKeynoteButtonShowsTheSlidesAtTheCurrentSecondAndGoesBack() {
        // Keynote JSON holding one slide at time 0.
        String keynote = "[{\"time\":0,\"url\":\"http://res.example/keynote/1.png\"}]";
        PlanPlayerActivity player = play("p1", "ch3", keynote, false).get();
        seconds(3);
        TextView button = player.findViewById(R.id.media_player_open_keynote);
        button.performClick();
        // Clicking the keynote button puts a WebView as the first child of the frame layout.
        WebView page = (WebView) ((android.view.ViewGroup) player.findViewById(R.id.media_player_frame_layout)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The loaded HTML must contain the keynote JSON, and neither the ${position} nor the
        // ${ppts} placeholder may be left in it.
        assertTrue(html.contains(keynote) && !html.contains("${position}") && !html.contains("${ppts}"));
        // Base URL under android_asset.
        assertEquals("file:///android_asset/1/1.html", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        button.performClick();
        // A second click hides the frame again, which returns the view to the video.
        assertFalse(player.findViewById(R.id.media_player_frame_layout).isShown());
    }
}
