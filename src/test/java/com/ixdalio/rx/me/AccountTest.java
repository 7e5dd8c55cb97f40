/*
 * Covers three account screens after Me.signIn: changing the bound mobile, changing the password,
 * and switching or leaving linked accounts. Each screen's checks are walked in order. press and
 * save read back the first field error or the latest toast, and then the successful path is
 * checked against UserManager and the sent broadcasts. The password test signs in again with the
 * new password, which also proves that the change took effect.
 */
package com.ixdalio.rx.me;

import static com.ixdalio.rx.me.Me.click;
import static com.ixdalio.rx.me.Me.text;
import static com.ixdalio.rx.me.Me.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.ChangePasswordActivity;
import com.ixdalio.rx.activity.LoginActivity;
import com.ixdalio.rx.activity.MobileChangeActivity;
import com.ixdalio.rx.activity.SwitchAccountActivity;
import com.ixdalio.rx.utils.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Mobile change, password change and account switching. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Clicks and returns the error the first failing field shows. */
    private static String press(MobileChangeActivity activity, int button) {
        click(activity, button);
        // Checks the fields in this fixed order and clears the first error found, so the next
        // press reports only what that press produced.
        for (int id : new int[]{R.id.phone_num, R.id.image_code, R.id.sns_code}) {
            CharSequence error = view(activity, id).getError();
            if (error != null) {
                view(activity, id).setError(null);
                return error.toString();
            }
        }
        return null;
    }

    @Test
    public void mobileChecksInOrderThenChangesWithTheSmsCode() {
        Me.signIn("student01");
        MobileChangeActivity activity = Robolectric.buildActivity(MobileChangeActivity.class).setup().get();
        // The screen opens with the current user's mobile already filled in.
        assertEquals("13800000001", text(activity, R.id.phone_num));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_code_layout).getVisibility());

        view(activity, R.id.phone_num).setText("");
        assertEquals(activity.getString(R.string.forgot_username_null_tip), press(activity, R.id.bind_mobile));
        view(activity, R.id.phone_num).setText("12345");
        assertEquals(activity.getString(R.string.user_change_right_mobile), press(activity, R.id.bind_mobile));
        String mobile = "13900000009";
        view(activity, R.id.phone_num).setText(mobile);
        // Typing a new mobile makes the screen fetch an image code; this waits until the backend
        // has issued an answer for that number.
        TestSupport.waitFor(() -> TestSupport.backend().imageAnswerFor(mobile) != null);
        assertEquals("输入右侧计算结果", press(activity, R.id.bind_mobile));
        // Asking for an SMS code without an image answer reports its own message.
        assertEquals(activity.getString(R.string.identityCode), press(activity, R.id.get_sns_code));
        view(activity, R.id.image_code).setText(TestSupport.backend().imageAnswerFor(mobile));
        assertEquals(activity.getString(R.string.forgot_sns_code_null_tip), press(activity, R.id.bind_mobile));

        // A wrong image answer is refused by toast, and the button keeps its normal label instead
        // of starting a countdown.
        view(activity, R.id.image_code).setText("0");
        click(activity, R.id.get_sns_code);
        TestSupport.waitFor(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("获取验证码", text(activity, R.id.get_sns_code));

        view(activity, R.id.image_code).setText(TestSupport.backend().imageAnswerFor(mobile));
        click(activity, R.id.get_sns_code);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("获取验证成功"));
        // After a successful request the button counts down from 59 seconds and stays locked. It
        // is enabled again once 61 seconds have passed.
        assertEquals("59秒", text(activity, R.id.get_sns_code));
        assertFalse(view(activity, R.id.get_sns_code).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(view(activity, R.id.get_sns_code).isEnabled());
        view(activity, R.id.sns_code).setText(TestSupport.backend().smsCodeFor(mobile));
        click(activity, R.id.bind_mobile);
        // Binding with the right SMS code closes the screen and stores the new mobile for the
        // signed-in user.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(mobile, UserManager.INSTANCE.getMobile());
    }

    private static String save(ChangePasswordActivity activity, String old, String fresh, String sure) {
        // Clears earlier toasts so the text returned belongs to this save.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.oldpassword_edit)).setText(old);
        ((EditText) activity.findViewById(R.id.newpassword_edit)).setText(fresh);
        ((EditText) activity.findViewById(R.id.setpassword_surepassword_edit)).setText(sure);
        click(activity, R.id.setpassword_save_btn);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passwordChecksInOrderRefusesAWrongOldOneThenChanges() {
        Me.signIn("student01");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals(activity.getString(R.string.old_pwd_null_tips), save(activity, "", "", ""));
        assertEquals(activity.getString(R.string.new_pwd_null_tips), save(activity, "123456", "", ""));
        // Five characters is too short. A mismatched confirmation is reported with the message for
        // an empty confirmation.
        assertEquals("密码不能小于6位", save(activity, "123456", "12345", "12345"));
        assertEquals(activity.getString(R.string.sure_pwd_null_tips), save(activity, "123456", "654321", "654322"));

        save(activity, "000000", "654321", "654321");
        // A wrong old password leaves the screen open, with the backend's message in the toast.
        TestSupport.waitFor(() -> "1 原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        save(activity, "123456", "654321", "654321");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.save_pwd_success), ShadowToast.getTextOfLatestToast());
        // Signing in again with the new password checks that the change reached the backend.
        UserManager.INSTANCE.clearUser();
        Me.signIn("student01", "654321");
    }

    private static RecyclerView accounts(SwitchAccountActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // Lays the list out at 480 by 480 so its rows are bound and can be found by position.
        int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 480, 480);
        return list;
    }

    @Test
    public void switchingShowsLinkedAccountsSignsInWithoutPasswordOrSignsOut() {
        Me.signIn("student01");
        SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        RecyclerView list = accounts(activity);
        // Three rows are shown. The signed-in account is first and ticked, the second is the other
        // linked account, and the third signs out.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("student01", text(activity, R.id.login_name));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checked).getVisibility());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, second.findViewById(R.id.checked).getVisibility());
        // Choosing the other account signs it in without a password, closes the screen and
        // broadcasts LOGIN_ACTION.
        second.performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("student02", UserManager.INSTANCE.getLoginName());
        assertEquals("LOGIN_ACTION", Me.lastBroadcast());

        activity = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        // The last row clears the user, broadcasts LOGOUT_ACTION and opens the login screen.
        accounts(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("", UserManager.INSTANCE.getLoginName());
        assertEquals("LOGOUT_ACTION", Me.lastBroadcast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
