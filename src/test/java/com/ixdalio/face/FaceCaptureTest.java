/*
 * Robolectric tests of the face capture that BaiduFace.startFace starts from a LoginActivity. They
 * cover the permission request it makes, the capture screen it opens once the camera is granted,
 * and the settings offer after a refusal. setUp starts capture before each test and records any
 * image the callback receives in captured. Both tests expect captured to stay null.
 */
package com.ixdalio.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.qx.R;
import com.ixdalio.rx.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
    /** On Android 13 and later only the camera: the legacy storage permissions are never granted there. */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    private LoginActivity host;
    /**
     * A one-element array, so the lambda can write a result that the test then reads.
     */
    private final String[] captured = new String[1];

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        BaiduFace.INSTANCE.startFace(host, image -> {
            captured[0] = image;
            return Unit.INSTANCE;
        });
    }

    @Test
    public void asksForMissingPermissionsThenCaptureEndsAtTheLicenceRefusal() {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Granting in the shadow application first makes later permission checks pass, as well as
        // the result callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        host.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity capture = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        String shown = ((TextView) capture.findViewById(R.id.face_status)).getText().toString();
        // In the test environment the face SDK's initialisation fails with a licence error. The
        // status text carries that message, and no image is delivered.
        assertTrue(shown, shown.startsWith("人脸识别初始化失败：11 License"));
        assertNull(captured[0]);
    }

    @Test
    public void refusedPermissionsOfferTheAppSettings() {
        int requestCode = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work the click posted run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(host).getNextStartedActivity();
        // The intent must open this app's own details page in settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
        assertNull(captured[0]);
    }
}
