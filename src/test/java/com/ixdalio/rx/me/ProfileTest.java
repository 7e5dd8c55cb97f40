/*
 * Robolectric tests for the profile screen and for the screen that edits the nickname or
 * signature. A signed-in user's details appear on the profile, and avatar, gender and platform
 * changes go to the backend. The labels only change after the server accepts a change. Signed out,
 * every row shows the sign-in dialog and starts nothing. change() drives the edit screen through a
 * series of inputs and waits until it closes, so that rejected inputs show toasts and only the
 * last accepted one is stored.
 */
package com.ixdalio.rx.me;

import static com.ixdalio.rx.me.Me.click;
import static com.ixdalio.rx.me.Me.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.UserInfoChanegActivity;
import com.ixdalio.rx.activity.UserInfoSettingActivity;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.utils.UserManager;
import com.ixdalio.rx.view.LoginPopMenuNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The profile screen and the nickname and signature screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The screen is built through the full lifecycle, so sign in first if the test expects user
     * data.
     */
    private static UserInfoSettingActivity profile() {
        return Robolectric.buildActivity(UserInfoSettingActivity.class).setup().get();
    }

    @Test
    public void profileShowsTheUserAndChangesAvatarGenderAndPlatform() throws Exception {
        Me.signIn("student01");
        UserInfoSettingActivity activity = profile();
        assertEquals("张三", text(activity, R.id.nickname_label));
        assertEquals("13800000001", text(activity, R.id.username_label));
        assertEquals("默认平台", text(activity, R.id.platform_label));

        File picked = new File(activity.getCacheDir(), "picked.png");
        // Writes an 8×8 RGB PNG with the JVM's ImageIO, so the picked Uri points to a real,
        // decodable file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picked);
        click(activity, R.id.sub_service_user);
        // The avatar row starts a content picker for a result, which the next line answers with
        // RESULT_OK and the file's Uri.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload finishes asynchronously. The test waits first for the stored avatar URL, then
        // for the image view to show something other than default_avatar.
        TestSupport.waitFor(() -> !UserManager.INSTANCE.getAvatarUrl().isEmpty());
        ImageView avatar = activity.findViewById(R.id.user_header_image);
        TestSupport.waitFor(() -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_avatar);

        click(activity, R.id.sub_service_sex);
        Dialog gender = ShadowDialog.getLatestDialog();
        // The male mark is visible because the user starts as male; the second test reads the
        // matching sex label before any change.
        assertEquals(View.VISIBLE, gender.findViewById(R.id.gender_male_checked).getVisibility());
        gender.findViewById(R.id.gender_female).performClick();
        // The chosen gender is stored as "F".
        TestSupport.waitFor(() -> "F".equals(UserManager.INSTANCE.getSex()));
        assertEquals("女", text(activity, R.id.sex_label));

        click(activity, R.id.sub_service_platform);
        ListView platforms = ShadowDialog.getLatestDialog().findViewById(R.id.platform_list);
        // Position 1 is the second platform in the list, whose id is "p2".
        platforms.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> "p2".equals(UserManager.INSTANCE.getActivePlatform()));
        assertEquals("继续教育平台", text(activity, R.id.platform_label));
    }

    @Test
    public void aGenderOrPlatformTheServerDidNotTakeIsNotShown() {
        Me.signIn("student01");
        UserInfoSettingActivity activity = profile();
        // Nothing is expected to answer on loopback port 1, so both changes below fail.
        Network.INSTANCE.getNetworkConfig().setBackendUrl("http://127.0.0.1:1");
        click(activity, R.id.sub_service_sex);
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_female).performClick();
        click(activity, R.id.sub_service_platform);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.platform_list)).performItemClick(null, 1, 1);
        // One toast per failed change. Both labels keep their old values because only accepted
        // changes are shown.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("男", text(activity, R.id.sex_label));
        assertEquals("默认平台", text(activity, R.id.platform_label));

        // With the backend URL restored, the same platform choice now goes through.
        Network.INSTANCE.getNetworkConfig().setBackendUrl(TestSupport.backend().url());
        click(activity, R.id.sub_service_platform);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.platform_list)).performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> "继续教育平台".equals(text(activity, R.id.platform_label)));
    }

    @Test
    public void oneAccountAndOnePlatformHideTheirRows() {
        // Per the test name, this account has a single account and a single platform, so both rows
        // are hidden.
        Me.signIn("facecheck");
        UserInfoSettingActivity activity = profile();
        assertEquals(View.GONE, activity.findViewById(R.id.sub_service_platform).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sub_service_account).getVisibility());
    }

    @Test
    public void signedOutEveryProfileRowAsksToSignIn() {
        // useBackend without signIn leaves the user signed out.
        TestSupport.useBackend();
        UserInfoSettingActivity activity = profile();
        for (int id : new int[]{R.id.sub_service_user, R.id.sub_service_nickname, R.id.sub_service_sex,
                R.id.sub_service_signtitle, R.id.sub_service_mobile, R.id.sub_service_platform, R.id.sub_service_account}) {
            click(activity, id);
            Me.idle();
            ((LoginPopMenuNew) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
            Me.idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the edit screen for changeType, checks the prefill and submits each text until it closes. */
    private static UserInfoChanegActivity change(int changeType, String prefilled, String... texts) {
        // changeType selects the field to edit: 9995 edits the nickname and 9992 edits the
        // signature, as the test below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoChanegActivity.class).putExtra("changeType", changeType);
        UserInfoChanegActivity activity = Robolectric.buildActivity(UserInfoChanegActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.user_change_et);
        assertEquals(prefilled, edit.getText().toString());
        // Each text is submitted in order. Rejected texts leave the screen open, so only an
        // accepted text lets the wait below finish.
        for (String text : texts) {
            edit.setText(text);
            click(activity, R.id.user_change_btn);
        }
        TestSupport.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void nicknameAndSignatureKeepTheirLimits() {
        Me.signIn("student01");
        // "   " is rejected as empty and 11 letters exceed the limit of 10; the 10-letter text is
        // stored.
        UserInfoChanegActivity activity = change(9995, "张三", "   ", "abcdefghijk", "abcdefghij");
        assertTrue(ShadowToast.showedToast("更改信息不能为空"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.login_nickname_less_than_10)));
        assertEquals("abcdefghij", UserManager.INSTANCE.getNickName());

        // sign is 28 characters (10 + 10 + 8). With "九" appended it is 29 and rejected, and the
        // empty prefill shows there is no signature yet.
        String sign = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八";
        change(9992, "", sign + "九", sign);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.login_sign_less_than_28)));
        assertEquals(sign, UserManager.INSTANCE.getSignature());
    }
}
