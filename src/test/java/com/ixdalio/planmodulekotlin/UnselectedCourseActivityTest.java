/*
 * Tests the unselected-course screen of a plan against the test backend: paging, choosing courses,
 * filters and sorts, and the empty and signed-out cases. Each test calls open, which sets activity
 * and list and waits until the pull-to-refresh spinner stops, so the first page is in before any
 * check. Rows are read through PlanTestSupport.row, which lays the list out first. choose follows
 * a tap through to the order screen and, if that screen closes at once, hands its result back so
 * the list reloads.
 */
package com.ixdalio.planmodulekotlin;

import static com.ixdalio.planmodulekotlin.PlanTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.payment.ui.CreateOrderActivity;
import com.ixdalio.rx.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnselectedCourseActivityTest {
    /**
     * Both fields are set by open and stay null until a test calls it.
     */
    private UnselectedCourseActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Starting the main screen signs in student01 and hands the plan module that user, which
        // the plan screens need. It also starts a new backend for each test.
        PlanTestSupport.signedInMain();
    }

    /**
     * The plan id picks the plan on the backend: p1 yields pages of courses in the tests below and
     * p2 yields none.
     */
    private void open(String planId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnselectedCourseActivity.class)
                .putExtra("plan_id", planId).putExtra("plan_name", "计划").putExtra("show_price", true);
        activity = Robolectric.buildActivity(UnselectedCourseActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
        // Waiting for the spinner to stop, rather than for a row count, also works for p2, whose
        // list stays empty.
        TestSupport.waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                activity.findViewById(R.id.unselected_course_refresh)).isRefreshing());
    }

    private String name(int position) {
        return ((TextView) row(list, position).findViewById(R.id.course_name)).getText().toString();
    }

    /**
     * Scrolling to the last loaded row asks for the next page. The main looper is then idled in
     * 200 ms steps so the smooth scroll and the load can run, until the adapter holds expected
     * rows or waitFor fails after ten seconds. Passing the current count, as with 10 for the
     * failing page, only waits for the scroll.
     */
    private void scrollToEnd(int expected) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            return list.getAdapter().getItemCount() == expected;
        });
    }

    @Test
    public void pagesOfTenLoadOnScrollingToTheEndAndAFailedPageIsAskedForAgain() {
        open("p1");
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("请在2027-12-31前完成选课", ((TextView) activity.findViewById(R.id.unselected_tip)).getText().toString());
        assertEquals("全部", ((TextView) activity.findViewById(R.id.category)).getText().toString());
        // Port 1 on localhost refuses the connection, so the next page request fails; the toast is
        // the sign that it has failed.
        Network.INSTANCE.getNetworkConfig().setBackendUrl("http://127.0.0.1:1");
        scrollToEnd(10);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // With the address restored, scrolling back up and down again asks for page two anew. The
        // failed page is not skipped: 20 rows follow, then the last 3 make 23, and row 10 holds
        // the eleventh course.
        Network.INSTANCE.getNetworkConfig().setBackendUrl(TestSupport.backend().url());
        list.smoothScrollToPosition(0);
        // Idling lets the scroll to the top settle, so the next scroll to the end starts from the
        // top.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        scrollToEnd(20);
        scrollToEnd(23);
        assertEquals("选修课程11", name(10));
    }

    /** Taps a row's choose button and opens the order screen that it asks for. */
    private CreateOrderActivity choose(int position) {
        row(list, position).findViewById(R.id.course_choose).performClick();
        // The tap must start the order screen for a result, with request code 10000. The test
        // takes that intent and builds the screen itself.
        ShadowActivity.IntentForResult order = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, order.requestCode);
        CreateOrderActivity screen = Robolectric.buildActivity(CreateOrderActivity.class, order.intent).setup().get();
        // The order screen either finishes on its own or fills in an order number. The free course
        // takes the first path and a paid one the second.
        TestSupport.waitFor(() -> screen.isFinishing() || ((TextView) screen.findViewById(R.id.payment_order_number)).length() > 0);
        if (screen.isFinishing()) {
            // Robolectric does not return activity results by itself, so the order screen's result
            // code is passed to the list screen by hand.
            shadowOf(activity).receiveResult(order.intent, shadowOf(screen).getResultCode(), null);
        }
        return screen;
    }

    @Test
    public void aFreeCourseIsChosenAtOnceAndAPaidOneIsOrderedAtItsListedPrice() {
        open("p1");
        // Loading two pages first shows that choosing reloads from page one: afterwards the count
        // is back to 10 with course 2 at the top.
        scrollToEnd(20);
        assertEquals("选修课程1", name(0));
        assertTrue(choose(0).isFinishing());
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 10 && name(0).equals("选修课程2"));
        // The chosen course now shows in the plan's course list at row 1.
        RecyclerView courses = PlanDetailActivityTest.open("p1", "安全生产培训计划").findViewById(R.id.plan_course_list);
        assertEquals("选修课程1", ((TextView) row(courses, 1).findViewById(R.id.plan_name)).getText().toString());

        // After the reload row 3 holds course 5. Its order shows 52.50 to pay, and the order
        // screen stays open.
        assertEquals("选修课程5", name(3));
        CreateOrderActivity order = choose(3);
        assertEquals("立即支付 ¥52.50", ((TextView) order.findViewById(R.id.payment_buy)).getText().toString());
        assertFalse(order.isFinishing());
    }

    @Test
    public void filtersAndSortsReloadPageOne() {
        open("p1");
        // Each filter reloads page one, so counts below ten are the whole filtered total. The
        // required category gives 7. Adding classification k2 gives none, and 8 once the category
        // is back to all.
        activity.onFragmentInteraction("必修");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("必修", ((TextView) activity.findViewById(R.id.category)).getText().toString());

        activity.onClassifyFragmentInteraction("k2", "技能类");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
        activity.onFragmentInteraction("全部");
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("选修课程1", name(0));

        // The first price tap leaves course 1 on top and the second puts course 22 there, so
        // repeated taps change the price order. A class-hours tap then puts course 10 first. It
        // also sets the up icon as the right-hand drawable of class hours and puts price back to
        // the normal icon.
        activity.findViewById(R.id.price_ll).performClick();
        TestSupport.waitFor(() -> name(0).equals("选修课程1"));
        activity.findViewById(R.id.price_ll).performClick();
        TestSupport.waitFor(() -> name(0).equals("选修课程22"));
        activity.findViewById(R.id.class_hours_ll).performClick();
        TestSupport.waitFor(() -> name(0).equals("选修课程10"));
        assertEquals(R.drawable.ic_up, shadowOf(((TextView) activity.findViewById(R.id.class_hours))
                .getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_normal, shadowOf(((TextView) activity.findViewById(R.id.price))
                .getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void emptyPlanShowsNoDataAndAMissingUserIsToldOff() {
        // p2 has no unselected courses, so the no-data layout and its text show. With the user
        // cleared, a direct load of page 1 shows a toast saying the user info is empty.
        open("p2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_layout).getVisibility());
        assertEquals("已无未选课程", ((TextView) activity.findViewById(R.id.no_data_tv)).getText().toString());

        UserManager.INSTANCE.clearUser();
        activity.getDataByNet(1);
        assertEquals("用户信息为空.", ShadowToast.getTextOfLatestToast());
    }
}
