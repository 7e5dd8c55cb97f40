/*
 * Robolectric test for MessageDispatcher.notificationMessage, which turns a push JSON into a
 * started screen. The "type" field picks the target and "id" carries the URL or record id. A
 * message without a type starts nothing.
 */
package com.ixdalio.rx.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.payment.ui.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    /**
     * Built in setUp; the dispatcher starts activities from it, so its shadow records them.
     */
    private MessageCenterActivity host;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        host = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
    }

    /**
     * Returns the intent that notificationMessage started, or null if it started none.
     */
    private Intent dispatch(String json) {
        MessageDispatcher.notificationMessage(host, json);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void pushMessagesRouteBySourceTypeAndOthersOpenTheHome() {
        Intent web = dispatch("{\"type\":\"internal_url\",\"id\":\"https://res.example/a.html?b=1\"}");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL already has a query, so login_name is appended with "&".
        assertEquals("https://res.example/a.html?b=1&login_name=student01", web.getStringExtra("Url"));
        // The web message starts exactly one screen.
        assertNull(shadowOf(host).getNextStartedActivity());

        assertEquals(OrderListActivity.class.getName(), dispatch("{\"type\":\"order\",\"id\":\"o1\"}").getComponent().getClassName());
        // Any type not routed elsewhere, such as "text", opens MainActivity.
        assertEquals(MainActivity.class.getName(), dispatch("{\"type\":\"text\",\"id\":\"m1\"}").getComponent().getClassName());
        assertNull(dispatch("{\"id\":\"m1\"}"));
    }
}
