/*
 * Static helpers for the order and payment endpoints under SPECIAL_URL. Each request gets an Order
 * proxy from Network.INSTANCE.load, fills in the login name read from the network config at call
 * time plus any fixed client values, and enqueues the call asynchronously with Retrofit. The
 * RxCallback subclass unwraps the parsed model to the part the listener wants. On failure it joins
 * the code and message with a space, so 404 with "Not Found" reaches onError as "404 Not Found".
 * The class keeps no state beyond its constant base URL, and aliPayInfo and weChatPayInfo share
 * payInfo, differing only in the pay_type value.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.callback.RxCallback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiOrder {

    private static final String SPECIAL_URL = "http://service.example/payment/";

    /**
     * 订单列表
     */
    public static void list(int status, int pageIndex, final Network.OnResponseListListener<OrderListModel.ListModel> listener) {
        // Filters by order_status and sends pageIndex as page_offset, with a fixed page_size of
        // 200 and os "android"; only the list inside OrderListModel reaches the listener.
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .userList(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), status, "android", pageIndex, 200)
                .enqueue(new RxCallback<OrderListModel>() {
                    @Override
                    public void onResponse(OrderListModel model) {
                        listener.onSuccess(model.getList());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 取消订单
     */
    public static void cancelOrder(String orderId, String category, final Network.OnResponseBaseListener listener) {
        // Posts login name, order id and category as the form fields login_name, order_id and
        // type; the response body is not read, so any onResponse maps to a bare onSuccess().
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .cancelOrder(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), orderId, category)
                .enqueue(new RxCallback<BaseModel>() {
                    @Override
                    public void onResponse(BaseModel model) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 用户购买课程
     */
    public static void addCourseOrder(String courseId, final Network.OnResponseModelListener<AddCourseOrderModel.OrderModel> listener) {
        // Sends the course id in the form field named id together with os "android"; the listener
        // gets only the order nested inside AddCourseOrderModel.
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .addCourseOrder(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), courseId, "android")
                .enqueue(new RxCallback<AddCourseOrderModel>() {
                    @Override
                    public void onResponse(AddCourseOrderModel model) {
                        listener.onSuccess(model.getOrder());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * create_plan_order
     */
    public static void addPlanOrder(String planId, final Network.OnResponseModelListener<AddPlanOrderModel.OrderModel> listener) {
        // Unlike addCourseOrder, this form carries only login_name and plan_id, with no os field.
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .addPlanOrder(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), planId)
                .enqueue(new RxCallback<AddPlanOrderModel>() {
                    @Override
                    public void onResponse(AddPlanOrderModel model) {
                        listener.onSuccess(model.getOrder());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 选课下单 (select_course)
     */
    public static void addPlanCourseOrder(String platformId, String planId, String courseId, final Network.OnResponseModelListener<AddPlanOrderModel.OrderModel> listener) {
        // platformId is bound with @Query, so it travels in the URL while login_name, plan_id and
        // course_id go in the form body; the reply is parsed as AddPlanOrderModel, the same type
        // addPlanOrder uses.
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .addPlanCourseOrder(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), platformId, planId, courseId)
                .enqueue(new RxCallback<AddPlanOrderModel>() {
                    @Override
                    public void onResponse(AddPlanOrderModel model) {
                        listener.onSuccess(model.getOrder());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 卡支付
     */
    public static void cardPay(String planId, String cardNo, String cardPassword, final Network.OnResponseBaseListener listener) {
        // Card number and password are posted as card_no and card_pass exactly as given, without
        // the MD5 step ApiUser applies to account passwords; success passes no data to the
        // listener.
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .cardPay(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), planId, cardNo, cardPassword)
                .enqueue(new RxCallback<BaseModel>() {
                    @Override
                    public void onResponse(BaseModel model) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    /**
     * 获取支付宝 支付信息
     */
    public static void aliPayInfo(String orderId, String platformId, final Network.OnResponseStringListener listener) {
        // Same request as weChatPayInfo except that pay_type is "alipay".
        payInfo(orderId, platformId, "alipay", listener);
    }

    /**
     * 获取微信支付信息
     */
    public static void weChatPayInfo(String orderId, String platformId, final Network.OnResponseStringListener listener) {
        // Same request as aliPayInfo except that pay_type is "weixin".
        payInfo(orderId, platformId, "weixin", listener);
    }

    /**
     * Shared GET for both pay types: login name, order id, os "android", platform id and pay type
     * all go in the query string, and the listener receives the string from getPayInfo() on the
     * parsed model.
     */
    private static void payInfo(String orderId, String platformId, String payType, final Network.OnResponseStringListener listener) {
        Network.INSTANCE
                .load(Order.class, SPECIAL_URL)
                .payInfo(Network.INSTANCE.getNetworkConfig().getLoginName().invoke(), orderId, "android", platformId, payType)
                .enqueue(new RxCallback<PayInfoModel>() {
                    @Override
                    public void onResponse(PayInfoModel model) {
                        listener.onSuccess(model.getPayInfo());
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        listener.onError(code + " " + error);
                    }
                });
    }

    interface Order {

        @GET("order_list")
        Call<OrderListModel> userList(@Query("login_name") String loginName, @Query("order_status") int status, @Query("os") String os, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);

        @FormUrlEncoded
        @POST("cancel_order")
        Call<BaseModel> cancelOrder(@Field("login_name") String loginName, @Field("order_id") String orderId, @Field("type") String category);

        @FormUrlEncoded
        @POST("add_course_order")
        Call<AddCourseOrderModel> addCourseOrder(@Field("login_name") String loginName, @Field("id") String id, @Field("os") String os);

        @FormUrlEncoded
        @POST("create_plan_order")
        Call<AddPlanOrderModel> addPlanOrder(@Field("login_name") String loginName, @Field("plan_id") String planId);

        @FormUrlEncoded
        @POST("select_course")
        Call<AddPlanOrderModel> addPlanCourseOrder(@Field("login_name") String loginName, @Query("platform_id") String platformId, @Field("plan_id") String planId, @Field("course_id") String courseId);

        @FormUrlEncoded
        @POST("card_pay")
        Call<BaseModel> cardPay(@Field("login_name") String loginName, @Field("plan_id") String planId, @Field("card_no") String cardNo, @Field("card_pass") String cardPass);

        @GET("get_pay_info")
        Call<PayInfoModel> payInfo(@Query("login_name") String loginName, @Query("order_id") String orderId, @Query("os") String os, @Query("platform_id") String platformId, @Query("pay_type") String payType);
    }

}
