/*
 * Robolectric tests for the order list screen, run against the in-memory backend that
 * TestSupport.useBackend selects. Each test signs a user in and calls Payment.userOrder, which
 * starts the list screen. open then builds the intent that call started and waits until the
 * loading view is gone before any row is read from the list's adapter. One test reads an unpaid
 * order and cancels it, one first creates orders through ApiOrder and checks their titles and
 * order, and one checks the text shown when the list is empty.
 */
package com.ixdalio.rx.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.order.AddPlanOrderModel;
import com.ixdalio.rx.network.order.ApiOrder;
import com.ixdalio.rx.payment.ui.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {
    private OrderListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.useBackend();
    }

    /**
     * Payment.userOrder only starts an activity, so the intent it started is taken from the shadow
     * application and built here. The screen under test is therefore the one the app itself opens.
     */
    private void open(String loginName) {
        TestSupport.signIn(loginName);
        Payment.userOrder(RuntimeEnvironment.getApplication(), loginName);
        activity = Robolectric.buildActivity(OrderListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.order_lv);
        // The loading view turning GONE marks the order request as finished; reading the adapter
        // before that could find no rows.
        TestSupport.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // No convertView is passed, so every call inflates a fresh row from the adapter's current
        // data. After a cancel this shows the redrawn state without running a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheUsersOrdersAndCancelsAnUnpaidOne() {
        open("student01");
        assertEquals(2, list.getAdapter().getCount());
        View unpaid = row(0);
        assertEquals("安全生产培训计划", text(unpaid, R.id.order_title_tv));
        assertEquals("订单号：2026121700001", text(unpaid, R.id.order_number_tv));
        assertEquals("¥120.00", text(unpaid, R.id.order_price_tv));
        assertEquals("待支付", text(unpaid, R.id.order_status_tv));
        // Only the unpaid order in row 0 offers a cancel button; the second order has it hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.order_cancel_btn).getVisibility());

        unpaid.findViewById(R.id.order_cancel_btn).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        // 2 is the cancelled status in the backend's orderStatus.
        assertEquals(2, TestSupport.backend().orderStatus("student01", "o1"));
        assertEquals("已取消", text(row(0), R.id.order_status_tv));
        // Row 0 is built again after the cancel, so this checks the adapter's updated data rather
        // than the view clicked above.
        assertEquals(View.GONE, row(0).findViewById(R.id.order_cancel_btn).getVisibility());
    }

    @Test
    public void ordersAreTitledWithThePlanOrCourseTheyBuy() {
        TestSupport.signIn("student01");
        List<String> made = new ArrayList<>();
        Network.OnResponseModelListener<AddPlanOrderModel.OrderModel> listener = new Network.OnResponseModelListener<AddPlanOrderModel.OrderModel>() {
            @Override
            public void onSuccess(AddPlanOrderModel.OrderModel order) {
                // Only successes are recorded; onFailure and onError add nothing, so a refused
                // request shows up only when made.size() stops short or a title below is wrong.
                made.add(order.getOrderId());
            }

            @Override
            public void onFailure(int status, String message) {
            }

            @Override
            public void onError(String message) {
            }
        };
        ApiOrder.addPlanOrder("p2", listener);
        TestSupport.waitFor(() -> made.size() == 1);
        // The course order is requested only after the plan order has come back. Order numbers end
        // in a counter that increases with each order, and the backend lists orders by number,
        // highest first. The later course order therefore comes first in row 0.
        ApiOrder.addPlanCourseOrder(null, "p1", "u5", listener);
        TestSupport.waitFor(() -> made.size() == 2);
        open("student01");
        assertEquals("选修课程5", text(row(0), R.id.order_title_tv));
        assertEquals("职业技能提升计划", text(row(1), R.id.order_title_tv));
    }

    @Test
    public void aUserWithoutOrdersSeesTheEmptyText() {
        // This login name is expected to hold no orders in the backend, so the adapter is empty
        // and the empty-text view is shown.
        open("facecheck");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_empty_tv).getVisibility());
    }
}
