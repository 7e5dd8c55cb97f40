/*
 * Runs StartApp.walk into a buffer with a known user and password, then checks that the walk ends
 * on MainActivity and that the welcome, login and main screens and the agreement text were all
 * printed.
 */
package com.ixdalio.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixdalio.rx.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void startsFromTheLauncherAndSignsInToTheMainScreen() {
        StartApp.useStandIn();
        // Any stored user is cleared first, so the walk has to pass the login screen to reach
        // MainActivity.
        com.ixdalio.rx.utils.UserManager.INSTANCE.clearUser();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream flushes automatically and writes UTF-8, so the Chinese screen texts decode
        // unchanged when the buffer is read back.
        Activity last = StartApp.walk(new PrintStream(buffer, true, StandardCharsets.UTF_8), "student01", "123456");
        String shown = buffer.toString(StandardCharsets.UTF_8);

        assertEquals(MainActivity.class, last.getClass());
        // The whole printed walk is passed as the failure message, so a failed check shows every
        // screen that was reached.
        assertTrue(shown, shown.contains("== WelcomeActivity"));
        assertTrue(shown, shown.contains("服务协议和隐私政策"));
        assertTrue(shown, shown.contains("== LoginActivity"));
        assertTrue(shown, shown.contains("== MainActivity"));
    }
}
