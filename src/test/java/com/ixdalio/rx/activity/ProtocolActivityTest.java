/*
 * Opens the privacy agreement from the about screen. Checks that the protocol screen loads the
 * bundled protocol.html at the private anchor, titles itself with that agreement's name, and sets
 * protocolBack once destroyed. The asset itself must hold anchors for the service, private and
 * register agreements.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixdalio.qx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    @Test
    public void aboutOpensEachAgreementOnTheBundledPageAndClosingMarksProtocolBack() throws Exception {
        // The flag lives on the companion and outlasts a single activity, so it is set to false
        // first and only the destroy below can make it true.
        ProtocolActivity.Companion.setProtocolBack(false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.private_tv).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();

        ActivityController<ProtocolActivity> controller = Robolectric.buildActivity(ProtocolActivity.class, intent).setup();
        WebView page = controller.get().findViewById(R.id.protocol_web);
        assertEquals("file:///android_asset/protocol.html#private", shadowOf(page).getLastLoadedUrl());
        assertEquals(about.getString(R.string.private_protocol), controller.get().getSupportActionBar().getTitle());
        String html = new String(about.getAssets().open("protocol.html").readAllBytes(), "UTF-8");
        assertTrue(html.contains("id=\"service\"") && html.contains("id=\"private\"") && html.contains("id=\"register\""));

        // Running the controller through pause, stop and destroy is what sets the flag.
        controller.pause().stop().destroy();
        assertTrue(ProtocolActivity.Companion.getProtocolBack());
    }
}
