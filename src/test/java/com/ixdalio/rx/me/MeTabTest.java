/*
 * Robolectric tests for the "me" tab of the main screen and for the settings screen. openTab
 * builds MainActivity and selects the tab, and each test signs in or stays signed out before it
 * inspects the rows. The first test feeds the settings screen's result code 404 back to the main
 * screen, which then starts LoginActivity and finishes. The last test checks that settings itself
 * returns 404 on logout. setUp hides the instructions before every test, so the logout test can
 * observe logout turning them back on.
 */
package com.ixdalio.rx.me;

import static com.ixdalio.rx.me.Me.click;
import static com.ixdalio.rx.me.Me.open;
import static com.ixdalio.rx.me.Me.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdalio.mediakit.storage.ProgressStoreKt;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.LoginActivity;
import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.SettingActivity;
import com.ixdalio.rx.fragment.MyDialogFragment;
import com.ixdalio.rx.utils.PreferenceUtils;
import com.ixdalio.rx.utils.UserManager;
import com.ixdalio.rx.view.LoginPopMenuNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** The "me" tab and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * Built on the Robolectric application in setUp. It is used both to set the starting
     * instructions state and to read back what the screens wrote.
     */
    private PreferenceUtils preferences;

    @Before
    public void setUp() {
        preferences = new PreferenceUtils(RuntimeEnvironment.getApplication());
        preferences.hideInstructions();
    }

    private MainActivity openTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.tab_me);
        Me.idle();
        return activity;
    }

    /**
     * Pairs rows[i] with screens[i] by index, so screens needs at least as many entries as rows.
     * For example, order_layout must yield "com.ixdalio.rx.payment.ui.OrderListActivity".
     */
    private static void opens(Activity activity, int[] rows, String... screens) {
        for (int i = 0; i < rows.length; i++) {
            assertEquals("com.ixdalio.rx." + screens[i], open(activity, rows[i]));
        }
    }

    @Test
    public void tabShowsTheUserWithUnreadCountAndOpensEachRow() {
        Me.signIn("student01");
        MainActivity activity = openTab();
        assertEquals("student01", text(activity, R.id.nick_name_tv));
        // The count is only checked once the condition holds, rather than straight after openTab,
        // because it is not yet shown at that point.
        TestSupport.waitFor(() -> "4".equals(text(activity, R.id.message_count)));

        opens(activity, new int[]{R.id.top_user_layout, R.id.order_layout, R.id.down_layout, R.id.message_layout, R.id.instructions_layout},
                "activity.UserInfoSettingActivity", "payment.ui.OrderListActivity", "download.DownloadActivity",
                "message.MessageCenterActivity", "activity.InstructionsActivity");
        click(activity, R.id.service_layout);
        // The service row and the settings opinion row share one page and differ only in the
        // "from" query value.
        assertEquals("http://res.example/customer/app/h5/app/consultation.html?from=train", shadowOf(activity).getNextStartedActivity().getStringExtra("Url"));

        click(activity, R.id.setting_layout);
        // Settings is started for a result, so it is read from the for-result queue rather than
        // with getNextStartedActivity.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // 404 is the code the settings screen returns after logout; see the last test.
        shadowOf(activity).receiveResult(settings.intent, 404, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutTabShowsThePromptAndAsksToSignIn() {
        // No signIn here, so the tab renders in its signed-out state.
        TestSupport.useBackend();
        MainActivity activity = openTab();
        assertEquals("快,点我登录", text(activity, R.id.nick_name_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.sex_view).getVisibility());
        assertEquals("0 >", text(activity, R.id.message_count));
        click(activity, R.id.top_user_layout);
        Me.idle();
        // While signed out, the user header shows a LoginPopMenuNew tagged "dialog" instead of
        // opening the profile screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof LoginPopMenuNew);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_exit_rl).getVisibility());
    }

    /**
     * Clicks a row that shows a MyDialogFragment tagged "dialog" and presses its commit button.
     * The cast fails if a different fragment holds the tag, and the lookup yields null if none
     * does.
     */
    private static void confirm(SettingActivity activity, int row) {
        click(activity, row);
        Me.idle();
        ((MyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog"))
                .requireView().findViewById(R.id.dialog_commit_button).performClick();
        Me.idle();
    }

    @Test
    public void settingsStoreTheSwitchClearTheCacheOpenRowsAndLogOut() throws Exception {
        Me.signIn("student01");
        // Saved progress gives logout something to reset, which is checked at the end of the test.
        ProgressStoreKt.saveProgress("plan", "/v.mp4", 42);
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin");
        // The 2048 bytes are written before the activity is built, because the size is already
        // shown after setup: 2048 / 1024 gives "2.00KB".
        Files.write(cached.toPath(), new byte[2048]);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("2.00KB", text(activity, R.id.cache_size));

        ((CompoundButton) activity.findViewById(R.id.setting_download_switch)).setChecked(true);
        // The preference reads true straight after setChecked, so the switch writes it at once.
        assertTrue(preferences.getCanUse3gDownload());

        confirm(activity, R.id.cache_clear_rl);
        // An empty cache shows "0K", not "0.00KB".
        assertEquals("0K", text(activity, R.id.cache_size));
        assertFalse(cached.exists());

        opens(activity, new int[]{R.id.manager_pwd_rl, R.id.setting_about_rl}, "activity.ChangePasswordActivity", "activity.AboutActivity");
        // This screen lives outside com.ixdalio.rx, so it cannot go through opens(), which
        // prefixes that package.
        assertEquals("com.ixdalio.mediakit.ui.MediaSettingsActivity", open(activity, R.id.setting_player));
        click(activity, R.id.opinion_rl);
        assertEquals("http://res.example/customer/app/h5/app/consultation.html?from=setting", shadowOf(activity).getNextStartedActivity().getStringExtra("Url"));

        confirm(activity, R.id.setting_exit_rl);
        assertEquals("", UserManager.INSTANCE.getLoginName());
        assertTrue(preferences.showInstructions());
        assertEquals("LOGOUT_ACTION", Me.lastBroadcast());
        assertEquals(0, ProgressStoreKt.getProgress("plan", "/v.mp4"));
        // The same 404 that the tab test feeds back to MainActivity.
        assertEquals(404, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
