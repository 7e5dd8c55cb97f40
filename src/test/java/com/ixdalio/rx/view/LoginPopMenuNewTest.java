/*
 * With no user signed in, MainActivity shows LoginPopMenuNew as a dialog fragment under the tag
 * "dialog". The test clicks each of its three buttons and checks which screen each one starts and
 * whether the fragment is gone.
 */
package com.ixdalio.rx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.LoginActivity;
import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.RegisterActivityNew;
import com.ixdalio.rx.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPopMenuNewTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        new com.ixdalio.rx.utils.PreferenceUtils(org.robolectric.RuntimeEnvironment.getApplication()).hideInstructions();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private LoginPopMenuNew shown() {
        // The check that nobody is logged in comes first, because the popup is only expected while
        // signed out.
        assertFalse(UserManager.INSTANCE.isLogin(activity));
        // Idling lets the pending fragment transaction commit, so the fragment can be found by
        // tag. If no fragment is there the cast yields null, and requireView fails in the caller.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (LoginPopMenuNew) dialog;
    }

    @Test
    public void loginAndRegisterButtonsOpenTheirScreensAndClose() {
        shown().requireView().findViewById(R.id.need_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The popup is looked up afresh because the login click may have replaced or dismissed the
        // first instance.
        LoginPopMenuNew second = shown();
        second.requireView().findViewById(R.id.need_register).performClick();
        assertEquals(RegisterActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        // This lookup comes after the fragment was removed above, so the test relies on the main
        // screen showing the popup again while still signed out.
        shown().requireView().findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Closing starts no activity, unlike the login and register buttons.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
