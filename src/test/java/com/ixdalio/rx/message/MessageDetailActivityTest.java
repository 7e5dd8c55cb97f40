/*
 * Robolectric test for the message detail screen in both of its modes. With title, time and
 * content extras, it shows them and cuts the time down to the date. With KEY_ID, it loads the
 * message from the backend and shows the loaded fields.
 */
package com.ixdalio.rx.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {

    private static String text(MessageDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExtrasOrLoadsTheMessageById() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.KEY_TITLE, "放假通知")
                .putExtra(MessageDetailActivity.KEY_TIME, "2020-01-05 08:30:00")
                .putExtra(MessageDetailActivity.KEY_CONTENT, "元旦放假一天");
        // "2020-01-05 08:30:00" is shown as "2020-01-05".
        MessageDetailActivity fromExtras = Robolectric.buildActivity(MessageDetailActivity.class, extras).setup().get();
        assertEquals("放假通知", text(fromExtras, R.id.message_detail_title_tv));
        assertEquals("2020-01-05", text(fromExtras, R.id.message_detail_time_tv));
        assertEquals("元旦放假一天", text(fromExtras, R.id.message_detail_content_tv));

        Intent byId = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.KEY_ID, "m5").putExtra(MessageDetailActivity.KEY_TITLE, "ignored");
        // The loaded title replaces the "ignored" title extra once the load finishes, and the time
        // is shown relative to now.
        MessageDetailActivity loaded = Robolectric.buildActivity(MessageDetailActivity.class, byId).setup().get();
        TestSupport.waitFor(() -> text(loaded, R.id.message_detail_title_tv).equals("新的培训计划"));
        assertEquals("1天前", text(loaded, R.id.message_detail_time_tv));
        assertEquals("您有新的培训计划，请及时学习", text(loaded, R.id.message_detail_content_tv));
    }
}
