/*
 * Drives the sign-up screen under Robolectric against the backend that TestSupport provides. setUp
 * syncs the config until a token id is stored, and only then builds the activity. The helpers type
 * the mobile, wait for the image code picture, fill in its answer from the backend, and request
 * the SMS code. One test checks that the resend countdown starts again at full length after a
 * complete run. The other clicks register after each field change, so it meets every validation
 * error in order before the sign-up succeeds and the permission request follows.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.RxApplication;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.app.ApiApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * The same number goes into the form and into the backend lookups, because the backend keeps
     * image and SMS answers per mobile.
     */
    private static final String MOBILE = "13912345678";
    private RegisterActivity activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        // The version number 1002 is passed both to syncConfig and to its listener.
        ApiApp.syncConfig(RuntimeEnvironment.getApplication(), 1002, "", "", "",
                new SyncConfigListener(RuntimeEnvironment.getApplication(), false, 1002));
        // Blocks until the sync has stored a non-empty token id, so the activity built next
        // already has it.
        TestSupport.waitFor(() -> !RxApplication.getTokenId().isEmpty());
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void set(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the field's error and clears it, so the next click's assertion sees only the error
     * that click produced. Returns null when the field shows no error.
     */
    private String errorOf(int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        ((TextView) activity.findViewById(id)).setError(null);
        return error == null ? null : error.toString();
    }

    /**
     * Typing a mobile must reveal the image code row and load its picture. The method waits until
     * the picture is set, then types the answer the backend holds for that mobile.
     */
    private void typeMobileAndReadImage() {
        set(R.id.phone_num, MOBILE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_code_layout).getVisibility());
        ImageView image = activity.findViewById(R.id.image);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        // The stand-in's PNG is 36 pixels high: it decodes only with the token text taken out.
        assertEquals(36, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        set(R.id.image_code, TestSupport.backend().imageAnswerFor(MOBILE));
    }

    /** Asks for the SMS code and waits for its toast and for the new image code that follows it. */
    private void requestSms() {
        ImageView image = activity.findViewById(R.id.image);
        // Keeps the current drawable so the wait below can tell, by identity, when the new image
        // code has replaced it.
        Object before = image.getDrawable();
        activity.findViewById(R.id.get_sns_code).performClick();
        TestSupport.waitFor(() -> image.getDrawable() != before);
        // The success toast ends with the SMS code itself, so the expected text is the fixed
        // prefix followed by the backend's code for MOBILE.
        assertEquals("获取验证码成功" + TestSupport.backend().smsCodeFor(MOBILE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCountdownRunsAgainInFullAfterACompleteRun() {
        typeMobileAndReadImage();
        Button button = activity.findViewById(R.id.get_sns_code);
        requestSms();
        // Right after the request the countdown shows 59 seconds left and the button is locked.
        assertEquals("重新发送(59)", button.getText().toString());
        assertFalse(button.isEnabled());

        // Advancing the main looper by 60 seconds lets the countdown run out, which restores the
        // label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());

        set(R.id.image_code, TestSupport.backend().imageAnswerFor(MOBILE));
        // The image code was replaced after the first request, so its new answer must be typed
        // before asking again. The countdown must then restart at 59, not continue from a stale
        // value.
        requestSms();
        assertEquals("重新发送(59)", button.getText().toString());
    }

    @Test
    public void checksEachFieldInOrderThenSignsUpAndStartsTheFaceStep() {
        // With every field empty, the first check to fail is the phone number. Each later step
        // fixes one field and expects the next check in turn: mobile format, image answer, empty
        // password, a 5-character password (6 passes), SMS code, empty nickname, an illegal
        // apostrophe, a 13-character nickname, and finally the unticked agreement box.
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_username_null_tip), errorOf(R.id.phone_num));
        set(R.id.phone_num, "12345");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.user_change_right_mobile), errorOf(R.id.phone_num));

        typeMobileAndReadImage();
        String answer = ((TextView) activity.findViewById(R.id.image_code)).getText().toString();
        set(R.id.image_code, "");
        activity.findViewById(R.id.register).performClick();
        assertEquals("输入右侧计算结果", errorOf(R.id.image_code));
        set(R.id.image_code, answer);
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_password_null_tip), errorOf(R.id.password));
        set(R.id.password, "12345");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_password_too_short), errorOf(R.id.password));
        set(R.id.password, "123456");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_sns_code_null_tip), errorOf(R.id.sns_code));

        requestSms();
        set(R.id.sns_code, TestSupport.backend().smsCodeFor(MOBILE));
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_nick_name_null_tip), errorOf(R.id.nick_name));
        set(R.id.nick_name, "小'明");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.forgot_username_ilegel_tip), errorOf(R.id.nick_name));
        set(R.id.nick_name, "一二三四五六七八九十一二三");
        activity.findViewById(R.id.register).performClick();
        assertEquals(activity.getString(R.string.login_nickname_less_than_10), errorOf(R.id.nick_name));
        set(R.id.nick_name, "小明");
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(false);
        activity.findViewById(R.id.register).performClick();
        // The unticked box is reported by toast rather than by a field error, and no account may
        // have been created.
        assertEquals("请阅读注册协议", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.backend().hasUser(MOBILE));

        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.register).performClick();
        // The permission request comes after sign-up succeeds, so waiting for it also waits for
        // the network round trip.
        TestSupport.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.backend().hasUser(MOBILE));
        // The backend recorded an empty query string for the sign-up call.
        assertEquals("", TestSupport.backend().lastQuery("/user/sign_up"));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
