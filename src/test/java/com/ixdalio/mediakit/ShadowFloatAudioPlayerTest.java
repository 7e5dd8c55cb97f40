/*
 * Robolectric tests that open MediaKit's shadow float audio player on a fake 30-second clip and
 * check its one-pixel overlay, its notification, its callbacks and its two permission paths. Each
 * test opens the player through open(), which records the start, progress and stop callbacks into
 * events in the order they fire. windows() reads the window manager's views so tests can count the
 * player's overlays. When a permission is missing, agreeInDialog accepts the consent dialog and
 * hands back the intent it started, and the tests then drive that intent by hand.
 */
package com.ixdalio.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdalio.mediakit.service.FloatActivity;
import com.ixdalio.mediakit.ui.widget.PlanFloatVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ShadowFloatAudioPlayerTest {
    /**
     * Clip address; setUp registers media info for it, and open() passes it to the player.
     */
    private static final String URL = "http://video.example/chapter2.mp4";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects callback output in firing order, and the assertions compare it as a whole list, so
     * the order is checked too.
     */
    private final List<String> events = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Registers the URL with ShadowMediaPlayer as a 30000 ms clip with no preparation delay;
        // this is where the total of 30 in entries such as "5/30" comes from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closing after each test stops a player a test left open from reaching the next test's
        // window and notification checks.
        MediaKit.closeShadowFloatAudioPlayer();
    }

    /**
     * Opens at second 5 under the given title; idling the main looper runs the posted work, so the
     * overlay and the first callbacks exist before a test asserts.
     */
    private void open() {
        MediaKit.openShadowFloatAudioPlayer(activity, URL, 5, "第二章",
                () -> { events.add("start"); return Unit.INSTANCE; },
                (current, total) -> { events.add(current + "/" + total); return Unit.INSTANCE; },
                () -> { events.add("stop"); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // The shadow window manager keeps every view added through it, which lets the test see the
        // overlay.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> floating = new ArrayList<>(windowManager.getViews());
        // Drops any view that is not a PlanFloatVideoView, so only the player's overlays are
        // counted.
        floating.removeIf(view -> !(view instanceof PlanFloatVideoView));
        return floating;
    }

    /**
     * Clicks the positive button of the newest dialog, lets the main looper settle, and returns
     * the next intent the host activity started, or null if it started none.
     */
    private Intent agreeInDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void playsTheSoundFromAOnePixelOverlayReportingStartSecondsAndStop() {
        // With overlays allowed, open() adds the overlay directly and shows no consent dialog.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        assertEquals(1, windows().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // A 1x1 application overlay keeps the player in a window while showing next to nothing.
        assertEquals(1, params.width);
        assertEquals(1, params.height);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title comes from the title argument given to open().
        assertEquals("第二章", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        // Two simulated seconds add progress reports 6/30 and 7/30 after the 5/30 sent at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stop fires once, on close, and it is the only step here that removes the overlay and the
        // notification.
        MediaKit.closeShadowFloatAudioPlayer();
        assertEquals(List.of("start", "5/30", "6/30", "7/30", "stop"), events);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutTheOverlayPermissionPlaysOnlyOnceTheSettingsPageGrantsIt() {
        // Both passes share events and start with overlays denied. The first pass returns from
        // settings without a grant and must add nothing, so the second pass expects exactly start
        // and 5/30.
        ShadowSettings.setCanDrawOverlays(false);
        for (boolean grant : new boolean[] {false, true}) {
            open();
            Intent request = agreeInDialog();
            assertEquals(FloatActivity.class.getName(), request.getComponent().getClassName());
            // The permission intent targets FloatActivity, which then sends the user to the
            // overlay permission page for this package.
            ActivityController<FloatActivity> controller = Robolectric.buildActivity(FloatActivity.class, request).setup();
            Intent settings = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());

            // The permission is set before the result arrives and the result code is
            // RESULT_CANCELED in both passes, yet the outcome differs, so playing depends on the
            // permission state when the user returns.
            ShadowSettings.setCanDrawOverlays(grant);
            shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            // FloatActivity finishes whether or not the permission was granted.
            assertTrue(controller.get().isFinishing());
            assertEquals(grant ? 1 : 0, windows().size());
            assertEquals(grant ? List.of("start", "5/30") : List.of(), events);
        }
    }

    @Test
    public void withNotificationsOffOpensTheAppsNotificationSettingsAndPlaysNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed but notifications are off, so the dialog leads to the notification
        // settings page instead.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        open();
        Intent settings = agreeInDialog();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Nothing was opened and no callback fired.
        assertTrue(windows().isEmpty());
        assertTrue(events.isEmpty());
    }
}
