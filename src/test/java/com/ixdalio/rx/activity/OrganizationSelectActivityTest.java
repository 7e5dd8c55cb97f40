/*
 * Walks the organization picker from the registration screen down two levels to a leaf. openAndTap
 * builds a level from its intent, waits for its two rows, checks the title, lays the list out so
 * the rows exist as children, and taps one. Tapping a row on the top level starts the next level
 * with that row's id. Tapping the leaf finishes its level with RESULT_OK and fills in the
 * registration's organization text and id.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrganizationSelectActivityTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
    }

    /** Opens the level the intent names and taps the row at the position once the rows are in. */
    private OrganizationSelectActivity openAndTap(Intent intent, String expectedTitle, int position) {
        OrganizationSelectActivity level = Robolectric.buildActivity(OrganizationSelectActivity.class, intent).setup().get();
        RecyclerView list = level.findViewById(R.id.list_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(expectedTitle, ((TextView) level.findViewById(R.id.city_title)).getText().toString());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt picks the laid-out child view. That matches the adapter position here because
        // both rows fit in the 800-pixel height.
        list.getChildAt(position).performClick();
        return level;
    }

    @Test
    public void walksDownToALeafAndFillsTheRegistrationClosingEveryLevel() {
        RegisterActivityNew registration = Robolectric.buildActivity(RegisterActivityNew.class).setup().get();
        registration.findViewById(R.id.organization).performClick();

        OrganizationSelectActivity top = openAndTap(shadowOf(registration).getNextStartedActivity(), "请选择组织机构", 0);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals("131_2", next.getStringExtra("id"));

        OrganizationSelectActivity second = openAndTap(next, "市教育局", 0);
        // The leaf level closes itself as soon as its row is tapped.
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertEquals("第一中学", ((TextView) registration.findViewById(R.id.organization)).getText().toString());
        assertEquals("131_21", registration.getOrganizationId());

        // Robolectric does not pass results back, so the top level is given the OK by hand, and it
        // then closes too.
        shadowOf(top).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(top.isFinishing());
    }
}
