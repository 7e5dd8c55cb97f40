/*
 * Tests the routing of scan results from MainActivity, with a signed-in user and the in-memory
 * backend. scan grants the camera and invokes the plan module's scan entry on the main screen. It
 * checks that the scanner opens, feeds it a frame holding a QR code of the text, and returns the
 * next activity that main started with the result. The permission test instead drives the
 * rationale and settings dialogs through clickDialog. The routing test checks each kind of text,
 * from web-login and external links to WeChat links, other links and plain text.
 */
package com.ixdalio.rx.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.face.HomeActivity;
import com.ixdalio.planmodulekotlin.PlanModuleKotlin;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.utils.PreferenceUtils;
import com.ixdalio.scankit.ScanActivity;
import com.ixdalio.scankit.ScanActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        new PreferenceUtils(RuntimeEnvironment.getApplication()).hideInstructions();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans the text with the camera allowed, through the plan list's scan entry. */
    private Intent scan(String text) throws Exception {
        // With the camera already granted, the scan entry skips the permission dialogs and goes
        // straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PlanModuleKotlin.opinionClickListener.invoke(main);
        // The first activity started must be the scanner. The routed result is then read from
        // main's shadow, so the routing starts its target from the main activity rather than from
        // the scanner.
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scanner.getComponent().getClassName());
        ScanActivityTest.scan(scanner, text);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void withTheCameraAllowedAddsTheShortcutAndOpensTheScanner() throws Exception {
        scan("hello");
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        // Opening the scanner also publishes a dynamic shortcut whose id and intent action are
        // both SHORTCUT_SCAN.
        assertEquals("SHORTCUT_SCAN", shortcuts.getDynamicShortcuts().get(0).getId());
        assertEquals("SHORTCUT_SCAN", shortcuts.getDynamicShortcuts().get(0).getIntent().getAction());
    }

    @Test
    public void withoutTheCameraAsksWithRationaleAndOffersSettingsWhenRefused() {
        // With the rationale flag forced on, the scan entry first shows an explanation dialog;
        // only its positive button leads to the CAMERA request checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PlanModuleKotlin.opinionClickListener.invoke(main);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // A refusal is simulated by answering the last request with PERMISSION_DENIED. The next
        // dialog's positive button then opens this package's application-details settings page.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void routesWhatItScans() throws Exception {
        Intent login = scan("http://service.example/web/#/scan_login?uuid=u1&action=web_login");
        assertEquals(ScanLoginActivity.class.getName(), login.getComponent().getClassName());
        // The routed URL drops the "#/" that follows the web path, so the scan_login path and its
        // query reach ScanLoginActivity as a plain path.
        assertEquals("http://service.example/web/scan_login?uuid=u1&action=web_login", login.getStringExtra("ACTION_URL"));

        Intent browser = scan("https://res.example/page?target=external_url");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // An external_url target opens the browser. On the res host the signed-in login name is
        // appended as login_name; on any other host the link is passed on unchanged.
        assertEquals(Uri.parse("https://res.example/page?target=external_url&login_name=student01"), browser.getData());
        assertEquals(Uri.parse("https://other.example/page?target=external_url"), scan("https://other.example/page?target=external_url").getData());

        Intent wechat = scan("https://weixin.qq.com/r/abc");
        assertEquals(ScanResultActivity.class.getName(), wechat.getComponent().getClassName());
        // Each WeChat link form maps to its own hint text: the /r/ and /g/ paths on weixin.qq.com
        // and the u.wechat.com host give three different texts.
        assertEquals("这好像是一个微信公众号二维码，\n请使用微信扫一扫", wechat.getStringExtra("ARG_SHOW_TEXT"));
        assertEquals("这好像是一个微信群二维码，\n请使用微信扫一扫", scan("https://weixin.qq.com/g/abc").getStringExtra("ARG_SHOW_TEXT"));
        assertEquals("这好像是一个微信用户名片二维码，\n请使用微信扫一扫", scan("https://u.wechat.com/abc").getStringExtra("ARG_SHOW_TEXT"));

        Intent web = scan("https://res.example/course?id=9");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Other links on the res host open in WebActivity, with login_name added to the "Url"
        // extra, while other hosts go to the browser untouched.
        assertEquals("https://res.example/course?id=9&login_name=student01", web.getStringExtra("Url"));
        Intent other = scan("https://other.example/course?id=9");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("https://other.example/course?id=9"), other.getData());

        // Text that is not a link is shown as scanned in ScanResultActivity.
        assertEquals("签到码 42", scan("签到码 42").getStringExtra("ARG_SHOW_TEXT"));
    }

    @Test
    public void faceCompareUpdatesTheScanStatusThenStartsTheFaceStep() throws Exception {
        scan("https://learning.example/face?action=faceCompare&token=t9");
        Intent[] face = new Intent[1];
        // The face step starts only after the scan result has been reported to the backend, so the
        // test polls for the started activity. The one-element array carries it out of the lambda.
        TestSupport.waitFor(() -> (face[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("scanned:student01", TestSupport.backend().faceScanState("t9"));
        assertEquals(HomeActivity.class.getName(), face[0].getComponent().getClassName());
    }
}
