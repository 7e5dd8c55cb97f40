/*
 * Robolectric tests for the message center, which loads message categories from the backend into a
 * list with unread badges. Tapping a category opens MessageListActivity for a result. A RESULT_OK
 * coming back makes the center reload, so a message read in the list lowers the badge. A failed
 * load swaps the list for the empty view.
 */
package com.ixdalio.rx.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {

    @Before
    public void setUp() {
        // Every test talks to the test backend.
        TestSupport.useBackend();
    }

    /**
     * Package-private so MessageListActivityTest can import it statically; id must name a
     * TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCategoriesWithBadgesOpensTheirListAndReloadsAfterReading() {
        TestSupport.signIn("student01");
        MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.message_lv);
        // Categories load asynchronously; this backend returns three for student01.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.no_data_layout).getVisibility());

        // getView with a null convertView inflates a fresh row from the adapter's data, without
        // depending on which rows are on screen.
        View notifications = list.getAdapter().getView(0, null, list);
        assertEquals("系统通知", text(notifications, R.id.message_item_title_tv));
        assertEquals("3", text(notifications, R.id.message_item_new_count_tv));
        assertEquals(R.drawable.message_notification,
                shadowOf(((ImageView) notifications.findViewById(R.id.message_item_iv)).getDrawable()).getCreatedFromResId());
        View tips = list.getAdapter().getView(2, null, list);
        // The third category has no messages: a placeholder text is shown and the badge is hidden.
        assertEquals("暂无消息", text(tips, R.id.message_item_content_tv));
        assertEquals(View.GONE, tips.findViewById(R.id.message_item_new_count_tv).getVisibility());

        list.performItemClick(notifications, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MessageListActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("notification_msg", opened.intent.getStringExtra(MessageListActivity.KEY_TYPE));
        assertEquals("系统通知", opened.intent.getStringExtra(MessageListActivity.KEY_TITLE));

        // The list screen is built from the same intent, so it receives the type and title chosen
        // in the center.
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, opened.intent).setup().get();
        ListView rows = messages.findViewById(R.id.message_list_lv);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
        rows.performItemClick(null, 0, 0);
        // Tapping the first, unread message sets RESULT_OK on the list screen.
        TestSupport.waitFor(() -> shadowOf(messages).getResultCode() == Activity.RESULT_OK);

        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
        // After RESULT_OK comes back, the center reloads, and the badge drops from 3 to 2 because
        // the backend now counts one message as read.
        TestSupport.waitFor(() -> "2".equals(text(list.getAdapter().getView(0, null, list), R.id.message_item_new_count_tv)));
    }

    @Test
    public void failedLoadShowsTheEmptyView() {
        // The backend has no data for "nobody", so the load fails.
        TestSupport.signIn("nobody");
        MessageCenterActivity activity = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.message_lv).getVisibility());
    }
}
