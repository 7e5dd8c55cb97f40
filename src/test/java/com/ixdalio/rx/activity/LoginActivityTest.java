/*
 * Tests the sign-in screen against the test backend: a good sign-in, an account that needs face
 * capture, field checks, a wrong password and an unreachable server. signIn fills both fields and
 * taps the button. settled treats the hidden progress bar as the end of a request, and the failure
 * tests wait on it. UserManager's login name shows whether a user was stored; it stays empty
 * whenever sign-in stops short.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String name, String password) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    private boolean settled() {
        return activity.findViewById(R.id.progressbar_login).getVisibility() == View.GONE;
    }

    @Test
    public void signsInStoresUserBroadcastsAndOpensMain() {
        // The name padded with spaces still ends up stored as student01.
        signIn("  student01 ", "123456");
        TestSupport.waitFor(activity::isFinishing);

        assertEquals("student01", UserManager.INSTANCE.getLoginName());
        assertEquals("张三", UserManager.INSTANCE.getNickName());
        // The last broadcast sent must be LOGIN_ACTION, and the main screen is the next activity
        // started.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("LOGIN_ACTION", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void platformAskingForFaceCaptureStartsTheFaceStepBeforeStoringTheUser() {
        // For the facecheck account the backend asks for face capture. The screen then requests
        // the camera permission before storing any user and stays open.
        signIn("facecheck", "123456");
        TestSupport.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", UserManager.INSTANCE.getLoginName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checksNameThenQuoteThenPasswordBeforeAnyRequest() {
        EditText name = activity.findViewById(R.id.user_name);
        EditText password = activity.findViewById(R.id.password);

        // Each case stops at the first failing check and sets that field's error. The name is
        // checked for blank, then for a quote, and only then the password. The progress bar stays
        // hidden and nothing is started.
        signIn(" ", "");
        assertEquals(activity.getString(R.string.forgot_username_null_tip), name.getError().toString());

        signIn("stu'dent", "");
        assertEquals(activity.getString(R.string.forgot_username_ilegel_tip), name.getError().toString());

        signIn("student01", " ");
        assertEquals(activity.getString(R.string.forgot_password_null_tip), password.getError().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_login).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAllowsRetry() {
        signIn("student01", "654321");
        TestSupport.waitFor(this::settled);

        // The toast shows the server's reply as a code followed by its message. The button can be
        // tapped again, and no user is stored.
        assertEquals("1 密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(((Button) activity.findViewById(R.id.sign_in_button)).isClickable());
        assertEquals("", UserManager.INSTANCE.getLoginName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheErrorAndAllowsRetry() {
        Network.INSTANCE.getNetworkConfig().setBackendUrl("http://127.0.0.1:1");
        signIn("student01", "123456");
        TestSupport.waitFor(this::settled);

        // A failed connection shows up as a toast that starts with -1 and a space.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("-1 "));
        assertTrue(((Button) activity.findViewById(R.id.sign_in_button)).isClickable());
        assertFalse(activity.isFinishing());
    }
}
