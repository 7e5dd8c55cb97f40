/*
 * Checks the instructions screen in its two modes. Opened by the main screen after sign-in, it has
 * a skip menu and a bottom bar whose first child turns the instructions off for good. Opened for
 * viewing, it has neither. openedBy takes the next intent the main screen started and checks that
 * it names InstructionsActivity. The instructions screen is then built from that intent by hand,
 * since Robolectric does not start activities itself.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {

    private Intent openedBy(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mainOpensThemAfterSignInUntilDontShowAgain() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, openedBy(main)).setup().get();

        WebView web = instructions.findViewById(R.id.web);
        assertEquals("file:///android_asset/Instructions/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(((Toolbar) instructions.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.menu_skip) != null);
        ViewGroup bottom = instructions.findViewById(R.id.web_bottom);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Tapping the bar's first child closes the screen and turns the preference off. A second
        // main screen then starts nothing.
        bottom.getChildAt(0).performClick();
        assertTrue(instructions.isFinishing());
        assertFalse(new PreferenceUtils(instructions).showInstructions());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void viewModeShowsThePagePlainly() {
        // This test neither signs in nor starts a backend. The intent the main screen starts on
        // creation is consumed first, so that openedBy sees the one from openInstructionsForView.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        InstructionsActivity.Companion.openInstructionsForView(main);
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, openedBy(main)).setup().get();

        assertEquals(View.GONE, instructions.findViewById(R.id.web_bottom).getVisibility());
        assertNull(((Toolbar) instructions.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.menu_skip));
    }
}
