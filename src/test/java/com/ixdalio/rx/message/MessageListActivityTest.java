/*
 * Robolectric tests for the message list screen. open() builds the list for a message type and
 * waits until its adapter is set, and tap() clicks a row and returns the screen it started. Rows
 * show relative times and draw unread titles in black. Tapping an unread message marks it read on
 * the backend and reloads the list. The source type of a message decides among the detail screen,
 * the in-app web screen, an external view intent and the order list.
 */
package com.ixdalio.rx.message;

import static com.ixdalio.rx.message.MessageCenterActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.payment.ui.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
    /**
     * Both fields are replaced on each open() call and read by tap().
     */
    private MessageListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
    }

    private void open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
                .putExtra(MessageListActivity.KEY_TITLE, "标题").putExtra(MessageListActivity.KEY_TYPE, type);
        activity = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.message_list_lv);
        // The adapter is attached only after the asynchronous load, so a null adapter means it is
        // not loaded yet.
        TestSupport.waitFor(() -> list.getAdapter() != null);
    }

    private Intent tap(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsRelativeTimesAndMarksATappedUnreadMessageRead() {
        open("notification_msg");
        assertEquals("标题", ((TextView) activity.findViewById(R.id.common_title_tv)).getText().toString());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("5分钟前", text(newest, R.id.message_list_item_time_tv));
        // 0xFF000000 is opaque black, used for unread titles; the read row at position 2 uses
        // another color.
        assertEquals(0xFF000000, ((TextView) newest.findViewById(R.id.message_list_item_title_tv)).getCurrentTextColor());
        View read = list.getAdapter().getView(2, null, list);
        assertEquals("2天前", text(read, R.id.message_list_item_time_tv));
        assertNotEquals(0xFF000000, ((TextView) read.findViewById(R.id.message_list_item_title_tv)).getCurrentTextColor());

        // Keeps the current adapter so the reload after marking a message read can be seen as a
        // new adapter instance.
        ListAdapter before = list.getAdapter();
        Intent detail = tap(0);
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        TestSupport.waitFor(() -> list.getAdapter() != before);
        assertTrue(TestSupport.backend().isMessageRead("student01", "m1"));

        tap(2);
        TestSupport.waitFor(() -> true);
        assertTrue(list.getAdapter() != before);
    }

    @Test
    public void routesEachSourceType() {
        open("notification_msg");
        Intent internal = tap(1);
        assertEquals(WebActivity.class.getName(), internal.getComponent().getClassName());
        // Internal links open WebActivity with login_name appended to the existing query.
        assertEquals("http://res.example/notice.html?from=msg&login_name=student01", internal.getStringExtra("Url"));

        Intent external = tap(2);
        // External links become an ACTION_VIEW intent whose data is the URL, with login_name
        // appended the same way.
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("http://res.example/outside.html?x=1&login_name=student01"), external.getData());

        assertEquals(OrderListActivity.class.getName(), tap(3).getComponent().getClassName());

        // Plan messages open the detail screen with title and time extras instead of a link.
        open("plan_msg");
        Intent plan = tap(0);
        assertEquals(MessageDetailActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("新的培训计划", plan.getStringExtra(MessageDetailActivity.KEY_TITLE));
        assertFalse(plan.getStringExtra(MessageDetailActivity.KEY_TIME).isEmpty());
    }
}
