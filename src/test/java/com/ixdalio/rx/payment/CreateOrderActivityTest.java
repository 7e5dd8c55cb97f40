/*
 * Robolectric tests for the order screen, from creating an order to the payment outcome. A plain
 * activity stands for the plan screen and launches CreateOrderActivity for a result. The test
 * rebuilds the order screen from the captured intent and keeps its controller for lifecycle
 * changes. PayTask and WXAPIFactory each hold a static "answer" field, which the tests set through
 * reflection to choose whether a payment succeeds; tearDown resets both to failure because static
 * values outlive a test. Results are RESULT_PLAN or RESULT_COURSE, depending on whether a course
 * was ordered.
 */
package com.ixdalio.rx.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixdalio.qx.wxapi.WXPayEntryActivity;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.payment.model.PlanOrderConfiguration;
import com.ixdalio.rx.payment.ui.ActivateCardPayActivity;
import com.ixdalio.rx.payment.ui.CreateOrderActivity;
import com.kefu.sdk.Kefu;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderActivityTest {
    /**
     * The caller that starts the order screen for a result.
     */
    private Activity planScreen;
    private CreateOrderActivity activity;
    /**
     * Kept so a test can pause, stop and destroy the order screen.
     */
    private ActivityController<CreateOrderActivity> controller;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        planScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both answers are static, so they are set back to failing values for the next test.
        answer(PayTask.class, PayTask.UNPAID);
        answer(WXAPIFactory.class, BaseResp.ErrCode.ERR_COMM);
    }

    private void open(String planId, String courseId) {
        // Clears toasts from earlier opens so that latest-toast checks see only this order's
        // messages.
        ShadowToast.reset();
        CreateOrderActivity.open(planScreen, new PlanOrderConfiguration("student01", planId, courseId,
                "安全培训计划", "消防课程", null, true, true, true), 10000);
        ShadowActivity.IntentForResult started = shadowOf(planScreen).getNextStartedActivityForResult();
        assertEquals(10000, started.requestCode);
        // Clears the plan screen's queues so a second open in the same test reads its own intent.
        shadowOf(planScreen).clearNextStartedActivities();
        controller = Robolectric.buildActivity(CreateOrderActivity.class, started.intent).setup();
        activity = controller.get();
    }

    private void openOrder(String planId, String courseId) {
        open(planId, courseId);
        // A non-empty order number means the backend has created the order.
        TestSupport.waitFor(() -> !text(R.id.payment_order_number).isEmpty());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Picks a payment row in the bottom sheet, then presses buy to pay with that method.
     */
    private void pay(int rowId) {
        ShadowToast.reset();
        activity.findViewById(rowId).performClick();
        activity.findViewById(R.id.payment_buy).performClick();
    }

    private void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent nextStarted() {
        // peek leaves the intent queued until it appears, and the next line consumes it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** WeChat answers by starting the app's entry screen. */
    private void weChatAnswers() {
        Intent answer = nextStarted();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Only create() is run on the entry screen; the order screen's reaction is then checked.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String lastCustomerServiceEvent() {
        List<String> events = Kefu.events();
        // Throws if no customer-service event has been recorded yet.
        return events.get(events.size() - 1);
    }

    /** Sets what the pay stand-in answers: only tests make a payment succeed. */
    private static void answer(Class<?> standIn, Object value) {
        try {
            // The field is static, so set() is given a null receiver. Reflection errors become
            // IllegalStateException, so a missing field fails the test loudly.
            java.lang.reflect.Field field = standIn.getDeclaredField("answer");
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void buysAPlanWithEachWayToPayUntilOnePays() {
        openOrder("p2", null);
        // Eight digits followed by "00003", matching the backend's third order, o3.
        assertTrue(text(R.id.payment_order_number).matches("订单号：\\d{8}00003"));
        assertEquals("立即支付 ¥199.00", text(R.id.payment_buy));
        // Status 0 shows o3 is created but still unpaid.
        assertEquals(0, TestSupport.backend().orderStatus("student01", "o3"));
        assertEquals("page 培训计划订单 o3 199.0", lastCustomerServiceEvent());
        activity.findViewById(R.id.cs_button).performClick();
        assertEquals("consult 培训计划订单", lastCustomerServiceEvent());

        // Pressing buy before choosing a method opens the bottom sheet and its prompt.
        activity.findViewById(R.id.payment_buy).performClick();
        TestSupport.waitFor(() -> shows(activity.getWindow().getDecorView(), "请选择支付方式"));

        pay(R.id.payment_bottom_sheet_alipay_layout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_bottom_sheet_alipay_mark).getVisibility());
        // A dialog stays open while the payment runs and is closed once the failure toast appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast("支付失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pay(R.id.payment_bottom_sheet_wechat_pay_layout);
        // Choosing WeChat clears the Alipay mark, so only one method is marked at a time.
        assertEquals(View.GONE, activity.findViewById(R.id.payment_bottom_sheet_alipay_mark).getVisibility());
        weChatAnswers();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        pay(R.id.payment_bottom_sheet_activate_card_layout);
        // With the card method chosen, the buy button is relabeled, and pressing it starts the
        // card screen with the plan id.
        assertEquals("激活计划", text(R.id.payment_buy));
        Intent card = nextStarted();
        assertEquals("p2", card.getStringExtra(ActivateCardPayActivity.PLAN_ID));
        ActivateCardPayActivity cardScreen = Robolectric.buildActivity(ActivateCardPayActivity.class, card).setup().get();
        ((EditText) cardScreen.findViewById(R.id.payment_card_no)).setText("A0001");
        ((EditText) cardScreen.findViewById(R.id.payment_card_password)).setText("123456");
        cardScreen.findViewById(R.id.payment_card_submit).performClick();
        waitForToast("1 激活卡无效");
        // An invalid card leaves both screens open.
        assertFalse(cardScreen.isFinishing());
        assertFalse(activity.isFinishing());

        // With "9000" as the answer, Alipay succeeds and the order screen finishes with
        // RESULT_PLAN.
        answer(PayTask.class, "9000");
        pay(R.id.payment_bottom_sheet_alipay_layout);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(CreateOrderActivity.RESULT_PLAN, shadowOf(activity).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void choosesACourseInAPlanAndPaysWithWeChat() {
        openOrder("p1", "u5");
        assertEquals("安全培训计划", text(R.id.payment_name));
        assertEquals("消防课程", text(R.id.payment_item_name));
        assertEquals("立即支付 ¥52.50", text(R.id.payment_buy));
        // For a course order, the card row is not in the layout at all, so the lookup is null.
        assertNull(activity.findViewById(R.id.payment_bottom_sheet_activate_card_layout));

        pay(R.id.payment_bottom_sheet_wechat_pay_layout);
        weChatAnswers();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // ERR_OK makes the WeChat payment succeed, closing the screen with RESULT_COURSE.
        answer(WXAPIFactory.class, BaseResp.ErrCode.ERR_OK);
        pay(R.id.payment_bottom_sheet_wechat_pay_layout);
        weChatAnswers();
        assertTrue(activity.isFinishing());
        assertEquals(CreateOrderActivity.RESULT_COURSE, shadowOf(activity).getResultCode());
    }

    /** Points the app at a relay that holds each request until the latch opens, then passes it to the stand-in. */
    private static void relayHeldBy(CountDownLatch latch) throws IOException {
        // Port 0 lets the system choose a free loopback port, which the last line hands to the
        // app.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            try {
                // Holds every request until the test opens the latch, then forwards the method,
                // body and content type to the backend at the same URI and copies its status and
                // reply.
                latch.await();
                HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().url() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                byte[] body = ex.getRequestBody().readAllBytes();
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(body);
                }
                byte[] reply = c.getInputStream().readAllBytes();
                ex.sendResponseHeaders(c.getResponseCode(), reply.length);
                ex.getResponseBody().write(reply);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the request is still closed below.
                Thread.currentThread().interrupt();
            } finally {
                // Closing the exchange in every case ends the app's request.
                ex.close();
            }
        });
        relay.start();
        Network.INSTANCE.getNetworkConfig().setBackendUrl("http://127.0.0.1:" + relay.getAddress().getPort());
    }

    @Test
    public void leavingBeforeTheCourseOrderComesBackKeepsTheAppRunning() throws IOException {
        CountDownLatch reply = new CountDownLatch(1);
        relayHeldBy(reply);
        // open rather than openOrder, because the order reply is held until after the screen is
        // destroyed.
        open("p1", "u5");
        controller.pause().stop().destroy();
        reply.countDown();
        // The condition holds only after about one second, giving the late reply time to arrive.
        // The test passes if handling it after destroy throws nothing.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void freeItemsCountAsPaidAtOnce() {
        // Per the test name, plan p1 without a course, and course u1, cost nothing, so the screen
        // finishes at once without a payment.
        open("p1", null);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(CreateOrderActivity.RESULT_PLAN, shadowOf(activity).getResultCode());

        open("p1", "u1");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(CreateOrderActivity.RESULT_COURSE, shadowOf(activity).getResultCode());
    }

    @Test
    public void anOrderThatCannotBeMadeOnlyShowsWhy() {
        open("p9", null);
        waitForToast("1 培训计划不存在");
        // An empty plan id is rejected before any request, so the toast is checked without
        // waiting.
        open("", null);
        assertEquals("订单信息不完整，无法下单", ShadowToast.getTextOfLatestToast());
        open("p1", "c9");
        waitForToast("1 课程不存在");
        assertFalse(activity.isFinishing());
        // None of the failed orders closes the screen, and the result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
