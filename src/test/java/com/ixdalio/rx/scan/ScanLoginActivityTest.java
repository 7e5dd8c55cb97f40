/*
 * Tests ScanLoginActivity, which gets a web-login QR URL in its ACTION_URL extra. The backend
 * issues each code's uuid. Opening the activity reports the scan, and the confirm button completes
 * the login; refused codes show a toast and the activity closes itself. setUp puts a user straight
 * into UserManager, so the activity has a nick name to show without going through a sign-in.
 */
package com.ixdalio.rx.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanLoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
        // Gson builds the user model straight from JSON, so only loginName and nickName are set on
        // it.
        com.ixdalio.rx.utils.UserManager.INSTANCE.setUser(new com.google.gson.Gson().fromJson(
                "{\"loginName\":\"student01\",\"nickName\":\"张三\"}", com.ixdalio.rx.network.user.UserModel.UserInfoModel.class));
    }

    private ScanLoginActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanLoginActivity.class).putExtra("ACTION_URL", url);
        return Robolectric.buildActivity(ScanLoginActivity.class, intent).setup().get();
    }

    private static String code(String uuid) {
        // This is the URL form that the scan routing hands to this activity; ScanManagerTest
        // checks that routing.
        return "http://service.example/web/scan_login?uuid=" + uuid + "&action=web_login";
    }

    private void refused(String uuid, String message) {
        ScanLoginActivity activity = open(code(uuid));
        // A refused code is only known after the backend replies, so the test waits for the
        // activity to finish itself before it reads the latest toast.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanThenConfirmLogsTheWebPageInOnce() {
        String uuid = TestSupport.backend().issueWebLogin(0);
        ScanLoginActivity activity = open(code(uuid));
        // The confirm button becomes visible only after the scan step has been reported, which is
        // why the backend already records the code as scanned.
        TestSupport.waitFor(() -> activity.findViewById(R.id.scan_login).getVisibility() == View.VISIBLE);
        assertEquals("scanned", TestSupport.backend().webLoginState(uuid));
        assertEquals(View.GONE, activity.findViewById(R.id.scan_loading).getVisibility());
        assertEquals("张三", ((TextView) activity.findViewById(R.id.scan_user_nick_name)).getText().toString());

        activity.findViewById(R.id.scan_login).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("logged_in:student01", TestSupport.backend().webLoginState(uuid));
        // The backend keeps the code's logged-in state, so opening the same code again is refused
        // as already used.
        refused(uuid, "二维码已使用");
    }

    @Test
    public void blankUnknownOrExpiredCodesToastAndClose() {
        // A blank URL is refused during setup without a request: the activity is already finishing
        // when setup returns, and no wait is needed.
        assertTrue(open(" ").isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_scan_url_empty), ShadowToast.getTextOfLatestToast());

        refused("w1", "二维码已失效");
        // "w1" was never issued, and a code issued ten minutes ago is past the backend's
        // five-minute lifetime. Both cases give the same toast.
        refused(TestSupport.backend().issueWebLogin(10 * 60_000), "二维码已失效");
    }
}
