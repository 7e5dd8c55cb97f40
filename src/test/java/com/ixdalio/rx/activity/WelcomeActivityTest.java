/*
 * Checks the splash screen's start-up paths once it has synced and saved a token. On a first start
 * it shows the protocol dialog once and then opens login. If the protocol is declined, it closes
 * without starting anything. If the user already agreed and is signed in, it goes straight to the
 * main screen with no dialog.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
        // The static protocolBack flag is reset, so every test starts with it false.
        ProtocolActivity.Companion.setProtocolBack(false);
    }

    /**
     * Starts the splash screen, waits for the synced token to be saved, then advances the main
     * looper by one second so that delayed steps run.
     */
    private ActivityController<WelcomeActivity> startAndSync() {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestSupport.waitFor(() -> new PreferenceUtils(splash.get()).getToken() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    @Test
    public void firstStartSavesTokenAsksForProtocolOnceThenOpensLogin() {
        ActivityController<WelcomeActivity> splash = startAndSync();
        WelcomeActivity activity = splash.get();
        PreferenceUtils preferences = new PreferenceUtils(activity);
        // The saved token must carry a positive expiry.
        assertTrue(preferences.getToken().getExpires() > 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Sending the app to the background and back must not show the dialog a second time; the
        // shown-dialog count stays at 1.
        splash.pause().stop().restart().start().resume(); // Home, then back to the app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Agreeing stores the protocol flag and version 1002, starts LoginActivity and finishes
        // the splash screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(preferences.getProtocol());
        assertEquals(1002, preferences.getLastVersion());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedProtocolClosesTheApp() {
        WelcomeActivity activity = startAndSync().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining finishes the screen and starts nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreedAndSignedInGoesStraightToMainAlsoAfterAnAgreementWasRead() {
        PreferenceUtils preferences = new PreferenceUtils(org.robolectric.RuntimeEnvironment.getApplication());
        preferences.saveProtocol(true);
        preferences.saveLastVersion(1002);
        TestSupport.signIn("student01");
        // Opening and closing the agreement screen first must not change the outcome: no dialog is
        // shown, and MainActivity starts.
        Robolectric.buildActivity(ProtocolActivity.class).setup().pause().stop().destroy();

        WelcomeActivity activity = startAndSync().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
