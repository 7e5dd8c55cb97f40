/*
 * Tests the registration form: the order in which fields are checked, and a full registration with
 * a chosen organization. submit taps the button and returns the first error among name, id,
 * password and organization, clearing it so the next submit starts clean. A null result means no
 * field error. The organization is set through onOrganizationSelected, the callback the picker
 * uses.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityNewTest {
    private RegisterActivityNew activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        activity = Robolectric.buildActivity(RegisterActivityNew.class).setup().get();
    }

    private void set(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Submits and returns the error the first failing field shows, or null. */
    private String submit() {
        activity.findViewById(R.id.register_button).performClick();
        for (int id : new int[]{R.id.user_name, R.id.id_tv, R.id.password, R.id.organization}) {
            CharSequence error = ((TextView) activity.findViewById(id)).getError();
            if (error != null) {
                ((TextView) activity.findViewById(id)).setError(null);
                return error.toString();
            }
        }
        return null;
    }

    @Test
    public void checksEachFieldInOrder() {
        // Each step fixes the last failure and expects the next one. For the name: blank, then a
        // quote, then 21 characters and 5 characters are both refused, while 6 passes.
        assertEquals(activity.getString(R.string.forgot_nick_name_null_tip), submit());
        set(R.id.user_name, "trainee'1");
        assertEquals(activity.getString(R.string.forgot_username_ilegel_tip), submit());
        set(R.id.user_name, "abcdefghijklmnopqrstu");
        assertEquals(activity.getString(R.string.login_nickname_less_than_10), submit());
        set(R.id.user_name, "abcde");
        assertEquals(activity.getString(R.string.login_nickname_more_than_6), submit());
        set(R.id.user_name, "abcdef");
        assertEquals(activity.getString(R.string.forgot_id_null_tip), submit());
        set(R.id.id_tv, "1234567890123456");
        // A 16-digit id is refused until the other-id option is checked. The password is then
        // blank, 5 characters fails and 6 passes, and last the organization is missing.
        assertEquals(activity.getString(R.string.id_error_tip), submit());
        ((RadioButton) activity.findViewById(R.id.other_id)).setChecked(true);
        assertEquals(activity.getString(R.string.forgot_password_null_tip), submit());
        set(R.id.password, "12345");
        assertEquals(activity.getString(R.string.forgot_password_too_short), submit());
        set(R.id.password, "123456");
        assertEquals(activity.getString(R.string.forgot_organization_null_tip), submit());
        // With every field valid, unchecking the agreement box stops the submit with a toast and
        // no field error, and no user is created on the backend.
        OrganizationSelectActivity.Companion.getOnOrganizationSelected().invoke("131_21", "第一中学");
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(false);
        assertEquals(null, submit());
        assertEquals("请阅读注册协议", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.backend().hasUser("abcdef"));
    }

    @Test
    public void registersWithTheChosenOrganizationThenStartsTheFaceStep() {
        set(R.id.user_name, "trainee07");
        set(R.id.id_tv, "110101199001011234");
        set(R.id.real_name, "王五");
        set(R.id.password, "secret1");
        OrganizationSelectActivity.Companion.getOnOrganizationSelected().invoke("131_21", "第一中学");
        assertEquals("第一中学", ((TextView) activity.findViewById(R.id.organization)).getText().toString());

        // With the checkbox left as it starts, the form registers the user on the backend and then
        // asks for a permission, which begins the face step.
        activity.findViewById(R.id.register_button).performClick();
        TestSupport.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertTrue(TestSupport.backend().hasUser("trainee07"));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
