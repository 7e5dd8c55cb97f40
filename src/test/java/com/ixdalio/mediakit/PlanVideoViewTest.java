/*
 * Robolectric tests of PlanVideoView and its base SuperVideoPlayer against ShadowMediaPlayer,
 * which serves a 60-second clip at URL. Each view is hosted in a plain activity whose callback
 * appends every event to events as a string, so tests compare ordered event lists. players
 * collects each MediaPlayer created, so index n is the nth player. Time moves by idling the main
 * looper.
 */
package com.ixdalio.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer;
import com.ixdalio.mediakit.ui.widget.PlanVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PlanVideoViewTest {
    private static final String URL = "http://video.example/chapter1.mp4";
    private final List<String> events = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // The duration is 60000 ms with no preparation delay, so the clip reports 60 seconds and
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Each player is recorded as it is created, so players.get(1) is the second view's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MediaKit.setEnablePictureInPicture(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        MediaKit.setEnablePictureInPicture(false);
    }

    /**
     * Sets the view as the activity's content and wires a logging callback. Progress is logged as
     * position/duration in seconds, and the other events by short names.
     */
    private <T extends SuperVideoPlayer> T host(T view) {
        activity.setContentView(view);
        view.setVideoPlayCallback(new SuperVideoPlayer.VideoPlayCallback() {
            public void onPlayBegin() { events.add("begin"); }
            public void onSwitchPip() { events.add("pip"); }
            public void onProgress(int duration, int progress) { events.add(progress + "/" + duration); }
            public void onNetDisconnect() { events.add("net"); }
            public void onFileNotFound() { events.add("file"); }
            public void onBack() { events.add("back"); }
            public void onPlayFinish() { events.add("finish"); }
        });
        return view;
    }

    private static void idleFor(int seconds) {
        // The extra 100 ms makes sure the tick at the last whole second has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
    }

    private static void seekTo(SeekBar bar, int second) {
        bar.setProgress(second);
        // Setting the progress alone does not seek. The seek happens when touch tracking stops, so
        // the test calls that listener directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlanVideoView playing(int from) {
        PlanVideoView view = host(new PlanVideoView(activity));
        view.playPlanVideo("第一章", URL, from, Map.of("Referer", "http://video.example/"));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void playsFromThePositionReportingEachSecondThenFinishes() {
        PlanVideoView view = playing(10);
        // Starting playback requests sensor landscape on the host activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("第一章", ((TextView) view.findViewById(R.id.media_player_title)).getText().toString());
        assertTrue(players.get(0).isPlaying());

        idleFor(3);
        // Progress is reported at the start second and then once a second: 10, then 11, 12 and 13
        // after three seconds.
        assertEquals(List.of("begin", "10/60", "11/60", "12/60", "13/60"), events);

        view.showPlayAudio(() -> { events.add("audio"); return Unit.INSTANCE; });
        for (int id : new int[] {R.id.media_player_pip, R.id.media_player_open_audio, R.id.media_player_back, R.id.media_player_play}) {
            view.findViewById(id).performClick();
        }
        assertFalse(players.get(0).isPlaying());
        view.findViewById(R.id.media_player_play).performClick();
        // Play resumes at 14, and 50 more seconds run past the 60-second end.
        idleFor(50);
        assertEquals(List.of("13/60", "pip", "audio", "back", "14/60"), events.subList(4, 9));
        List<String> seconds = new ArrayList<>();
        for (int second = 10; second <= 60; second++) {
            seconds.add(second + "/60");
        }
        // With the other events removed, each second from 10 to 60 appears exactly once, followed
        // by finish.
        events.removeAll(List.of("begin", "pip", "audio", "back"));
        seconds.add("finish");
        assertEquals(seconds, events);
    }

    @Test
    public void firstPlayCannotSeekPastTheFurthestSecondWatched() {
        PlanVideoView free = playing(10);
        SeekBar freeBar = free.findViewById(R.id.media_player_progress);
        seekTo(freeBar, 40);
        assertEquals(40, players.get(0).getCurrentPosition() / 1000);
        free.onDestroy();

        PlanVideoView view = playing(10);
        // firstPlay limits seeking to the furthest second reached. Five seconds from 10 makes that
        // limit 15.
        view.firstPlay();
        idleFor(5);
        SeekBar bar = view.findViewById(R.id.media_player_progress);
        MediaPlayer player = players.get(1);
        seekTo(bar, 40);
        // The seek bar itself is pulled back to the limit, not only the player.
        assertEquals(15, bar.getProgress());
        assertEquals(15, player.getCurrentPosition() / 1000);
        // Seeking backwards is still allowed. Playback from 3 reaches only 5, so the limit stays
        // at 15.
        seekTo(bar, 3);
        assertEquals(3, player.getCurrentPosition() / 1000);
        idleFor(2);
        seekTo(bar, 40);
        assertEquals(15, player.getCurrentPosition() / 1000);
    }

    @Test
    public void keynoteButtonShowsThePageAtTheCurrentSecondAndTogglesBackToTheVideo() throws Exception {
        PlanVideoView view = playing(10);
        TextView button = view.findViewById(R.id.media_player_open_keynote);
        assertEquals(View.GONE, button.getVisibility());
        view.setKeynoteLoader(new PlanVideoView.KeynoteLoader() {
            public String getBaseUrl() { return "file:///android_asset/1/1.html"; }
            public String onShowKeynote(String time) { return "<p>" + time + "</p>"; }
        });
        FrameLayout frame = view.findViewById(R.id.media_player_frame_layout);
        // Two seconds from 10 puts the position at 12, which the loader receives as text.
        idleFor(2);

        button.performClick();
        WebView page = (WebView) frame.getChildAt(0);
        // The loader's HTML for the current second is loaded, with the loader's base URL, into a
        // WebView added as the frame's first child.
        assertEquals("<p>12</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/1/1.html", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(activity.getString(R.string.media_label_back_video), button.getText().toString());
        idleFor(10);
        // Ten seconds later the controller is still visible while the keynote is open.
        assertEquals(View.VISIBLE, view.findViewById(R.id.media_player_controller).getVisibility());

        button.performClick();
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(activity.getString(R.string.media_label_open_keynote), button.getText().toString());
        String template = new String(activity.getAssets().open("1/1.html").readAllBytes(), "UTF-8");
        assertTrue(template.contains("${ppts}") && template.contains("${position}") && !template.contains("//"));
    }

    @Test
    public void hostPauseResumesOnlyWhatWasPlayingAndGoOnPlayPlaysOn() {
        PlanVideoView view = playing(0);
        MediaPlayer player = players.get(0);
        view.onPause();
        view.onResume();
        assertTrue(player.isPlaying());

        view.onPause();
        // The second pause finds the player already paused, so resume leaves it paused. goOnPlay
        // then restarts it anyway.
        view.onPause();
        view.onResume();
        assertFalse(player.isPlaying());
        view.goOnPlay();
        assertTrue(player.isPlaying());
    }

    @Test
    public void errorsTellANetworkLossFromAMissingFileAndTheBasePlayerReloadsOnResume() {
        PlanVideoView missing = host(new PlanVideoView(activity));
        // A URL without media info is reported through onFileNotFound alone.
        missing.playPlanVideo("无", "http://video.example/none.mp4", 0, null);
        assertEquals(List.of("file"), events);

        SuperVideoPlayer view = host(new SuperVideoPlayer(activity));
        view.setPlayUrl(URL, 0, null);
        view.loadVideo();
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(4);
        // With no active network, an IO error is reported as a network loss rather than a missing
        // file.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("net", events.get(events.size() - 1));

        // Resuming after the error creates a third player, which restarts at the four seconds
        // reached before.
        view.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, players.size());
        assertEquals(4, players.get(2).getCurrentPosition() / 1000);
    }
}
