/*
 * Runs a checkout screen for buying one course inside a training plan, using the
 * PlanOrderConfiguration passed in its arguments. It fills in the plan and course details, creates
 * the order on the server as soon as the view exists, and then lets the user pick a pay method and
 * pay. Each network step starts by posting a message to the handler. The message codes are
 * ORDER_CREATE and the same selectedPay values that markPay stores, so the buy button just
 * forwards selectedPay as the message. The order reply fills orderId, orderPrice and platformId,
 * which the pay-info requests then read. Results reach the hosting activity through
 * OnCreateOrderListener.
 */
package com.ixdalio.rx.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.order.AddPlanOrderModel;
import com.ixdalio.rx.network.order.ApiOrder;
import com.ixdalio.rx.payment.Payment;
import com.ixdalio.rx.payment.R;
import com.ixdalio.rx.payment.model.PlanOrderConfiguration;
import com.google.android.material.snackbar.Snackbar;
import com.longsichao.app.rx.base.image.BaseImage;

public class CreateOrderPlanCourseFragment extends Fragment {

    /**
     * Message code for the create-order request. It has to stay distinct from the pay codes 91 and
     * 92, which go through the same handler.
     */
    private static final int ORDER_CREATE = 0;

    /**
     * Read from the arguments in onCreate and then used without null checks in onViewCreated and
     * the handler, so the fragment must be created with these arguments, as newInstance does.
     */
    private PlanOrderConfiguration orderConfig;

    /**
     * Set in onAttach and cleared in onDetach; showTips and showSuccess silently drop their call
     * while it is null.
     */
    private OnCreateOrderListener mListener;

    private View alipayMarkView;
    private View weChatMarkView;
    private View buyLayoutView;
    private Button buyView;
    private TextView orderNumberView;

    /**
     * Set only by a non-null create-order reply. While it is empty, the buy button starts no pay
     * request.
     */
    private String orderId;
    /**
     * Starts as null and is sent that way with the create-order request; the reply replaces it,
     * and the pay-info requests use that value.
     */
    private String platformId;
    /**
     * Stays zero until the order reply arrives. The pay-method taps show it in the buy label only
     * when it is at least 0.01, so an unknown or zero price falls back to the plain buy label.
     */
    private double orderPrice;

    /**
     * A value of -1 means no method has been picked. markPay sets 92 or 91, and these double as
     * the handler message codes that fetch that method's pay info.
     */
    private int selectedPay = -1;

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the fragment;
     * sendEmptyMessage only queues the work, which then runs after the posting call returns.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_CREATE:
                    ApiOrder.addPlanCourseOrder(platformId, orderConfig.getPlanId(), orderConfig.getCourseId(), new Network.OnResponseModelListener<AddPlanOrderModel.OrderModel>() {
                        @Override
                        public void onSuccess(AddPlanOrderModel.OrderModel order) {
                            // The screen may have been left before the reply came.
                            if (!isAdded()) return;
                            // A null order goes to the host as success right away. orderId stays
                            // empty, so the buy button remains inert.
                            if (order == null) {
                                showSuccess();
                                return;
                            }

                            orderId = order.getOrderId();
                            orderPrice = order.getPrice();
                            platformId = order.getPlatformId();

                            orderNumberView.setText(getString(R.string.payment_format_order_number, order.getOrderNumber()));

                            // When prices are shown, the buy label gets the price before any
                            // method is picked; a later method tap rewrites it with the same rule
                            // plus the 0.01 floor.
                            if (orderConfig.isShowPrice()) {
                                buyView.setText(getString(R.string.payment_format_buy, orderPrice));
                            }

                            WaitingDialog.hideWaiting();

                            // Reports the order page to the customer-service interface with the
                            // fixed label, the new order id and the price as text; for example, a
                            // price of 9.9 is sent as "9.9".
                            Payment.getCustomerServeiceInterface().page("培训计划课程订单", orderId, String.valueOf(orderPrice));
                        }

                        @Override
                        public void onFailure(int statusCode, String content) {
                            // Order-creation failures go to the host through showTips instead of a
                            // toast. orderId stays empty, so paying stays blocked.
                            WaitingDialog.hideWaiting();
                            showTips(content);
                        }

                        @Override
                        public void onError(String content) {
                            WaitingDialog.hideWaiting();
                            showTips(content);
                        }
                    });
                    return true;
                // Asks the server for the pay-info string of the current order and passes it to
                // Payment.alipay along with the activity.
                case 92: // Alipay
                    ApiOrder.aliPayInfo(orderId, platformId, new Network.OnResponseStringListener() {

                        @Override
                        public void onSuccess(String info) {
                            if (!isAdded()) return;
                            // An empty pay-info string cannot be handed on, so the dialog closes
                            // and an error toast appears; the user can tap buy again to retry.
                            if (TextUtils.isEmpty(info)) {
                                WaitingDialog.hideWaiting();
                                Toast.makeText(getContext(), R.string.payment_label_pay_info_error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // On success or waiting, this callback leaves the waiting dialog open
                            // and only tells the host; only paymentFail closes it here.
                            Payment.alipay(getActivity(), info, new Payment.PaymentResultCallback() {
                                @Override
                                public void paymentSuccess() {
                                    showSuccess();
                                }

                                @Override
                                public void paymentWaiting() {
                                    // A pending payment is reported to the host exactly like a
                                    // completed one.
                                    showSuccess();
                                }

                                @Override
                                public void paymentFail() {
                                    // The dialog is closed before the isAdded check, so it closes
                                    // even when the screen is already gone.
                                    WaitingDialog.hideWaiting();
                                    if (!isAdded()) return;
                                    Toast.makeText(getContext(), R.string.payment_label_pay_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, String content) {
                            WaitingDialog.hideWaiting();
                            if (!isAdded()) return;
                            // Shows the status code and the server text together; for example, 500
                            // and "busy" become "500 busy".
                            Toast.makeText(getContext(), statusCode + " " + content, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String content) {
                            WaitingDialog.hideWaiting();
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                // Same flow as the Alipay case, but it fetches the pay info with weChatPayInfo and
                // pays with Payment.weChatPay.
                case 91: // WeChat Pay
                    ApiOrder.weChatPayInfo(orderId, platformId, new Network.OnResponseStringListener() {

                        @Override
                        public void onSuccess(String info) {
                            if (!isAdded()) return;
                            if (TextUtils.isEmpty(info)) {
                                WaitingDialog.hideWaiting();
                                Toast.makeText(getContext(), R.string.payment_label_pay_info_error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Payment.weChatPay(getActivity(), info, new Payment.PaymentResultCallback() {
                                @Override
                                public void paymentSuccess() {
                                    showSuccess();
                                }

                                @Override
                                public void paymentWaiting() {
                                    showSuccess();
                                }

                                @Override
                                public void paymentFail() {
                                    WaitingDialog.hideWaiting();
                                    if (!isAdded()) return;
                                    Toast.makeText(getContext(), R.string.payment_label_pay_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, String content) {
                            WaitingDialog.hideWaiting();
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), statusCode + " " + content, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String content) {
                            WaitingDialog.hideWaiting();
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                default:
                    // Returning false for unknown codes lets the Handler fall through to its own
                    // handleMessage.
                    return false;
            }
        }
    });

    /**
     * The framework recreates fragments through this constructor, so all input has to come from
     * the arguments set in newInstance.
     */
    public CreateOrderPlanCourseFragment() {
        // Required empty public constructor
    }

    public static CreateOrderPlanCourseFragment newInstance(PlanOrderConfiguration orderConfig) {
        CreateOrderPlanCourseFragment fragment = new CreateOrderPlanCourseFragment();
        Bundle args = new Bundle();
        // Stored under the "Configuration" key, which is the key onCreate reads back.
        args.putParcelable("Configuration", orderConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, orderConfig stays null and the first use in onViewCreated would
        // throw.
        if (getArguments() != null) {
            orderConfig = getArguments().getParcelable("Configuration");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_create_order_plan_course, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These check marks are kept in fields because markPay toggles them on every method tap.
        alipayMarkView = view.findViewById(R.id.payment_bottom_sheet_alipay_mark);
        weChatMarkView = view.findViewById(R.id.payment_bottom_sheet_wechat_pay_mark);

        //标题
        TextView nameView = view.findViewById(R.id.payment_name);
        nameView.setText(orderConfig.getPlanName());

        //下单课程
        ImageView itemImageView = view.findViewById(R.id.payment_item_image);
        BaseImage.showImage(itemImageView, orderConfig.getImage(), R.drawable.payment_img_default);

        TextView itemNameView = view.findViewById(R.id.payment_item_name);
        itemNameView.setText(orderConfig.getCourseName());

        //下单方法
        View alipayLayoutView = view.findViewById(R.id.payment_bottom_sheet_alipay_layout);
        // The Alipay row shows only when the configuration allows it.
        alipayLayoutView.setVisibility(orderConfig.isShowAlipay() ? View.VISIBLE : View.GONE);
        // Choosing a method also redraws the buy label, because the price may not have arrived yet
        // or may be zero.
        alipayLayoutView.setOnClickListener(v -> {
            markPay(92);
            if (orderConfig.isShowPrice() && orderPrice >= 0.01) {
                buyView.setText(getString(R.string.payment_format_buy, orderPrice));
            } else {
                buyView.setText(R.string.payment_label_buy);
            }
        });

        View wechatPayLayoutView = view.findViewById(R.id.payment_bottom_sheet_wechat_pay_layout);
        wechatPayLayoutView.setVisibility(orderConfig.isShowAlipay() ? View.VISIBLE : View.GONE);
        wechatPayLayoutView.setVisibility(View.VISIBLE);
        wechatPayLayoutView.setOnClickListener(v -> {
            markPay(91);
            if (orderConfig.isShowPrice() && orderPrice >= 0.01) {
                buyView.setText(getString(R.string.payment_format_buy, orderPrice));
            } else {
                buyView.setText(R.string.payment_label_buy);
            }
        });

        buyLayoutView = view.findViewById(R.id.payment_buy_layout);
        buyView = view.findViewById(R.id.payment_buy);
        // With no method picked, a Snackbar asks for one. With a method but no order id, the tap
        // does nothing. Otherwise the waiting dialog opens and selectedPay is posted, so 92 runs
        // the Alipay case.
        buyView.setOnClickListener(v -> {
            if (selectedPay < 0) {
                Snackbar.make(buyLayoutView, R.string.payment_label_select_pay, Snackbar.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(orderId)) {
                // the pay info needs the order, which may have failed or still be on its way
                WaitingDialog.showWaitingPay(getContext());
                handler.sendEmptyMessage(selectedPay);
            }
        });


        //客服
        TextView customerServiceButton = view.findViewById(R.id.cs_button);
        // Sends the fixed label to the customer-service interface when its button is tapped.
        customerServiceButton.setOnClickListener(v -> Payment.getCustomerServeiceInterface().click("培训计划课程订单"));

        // Looked up before the create-order message is posted. The message runs later and the
        // reply comes back even later, so the reply always finds this view set.
        orderNumberView = view.findViewById(R.id.payment_order_number);

        // Creating the order needs both a login name and a course id. If either is empty, the host
        // gets a data-error tip, no order is made, and buy stays inert.
        if (!TextUtils.isEmpty(orderConfig.getLoginName()) && !TextUtils.isEmpty(orderConfig.getCourseId())) {
            handler.sendEmptyMessage(ORDER_CREATE);
        } else {
            showTips(getString(R.string.payment_label_create_order_data_error));
        }

        if (getActivity() != null) {
            // The activity result is marked as cancelled from the moment the view is built, which
            // covers a user who leaves without paying.
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Stores the chosen method and shows only the matching check mark; any other value, including
     * -1, hides both.
     */
    private void markPay(int selectedPay) {
        this.selectedPay = selectedPay;
        alipayMarkView.setVisibility(this.selectedPay == 92 ? View.VISIBLE : View.GONE);
        weChatMarkView.setVisibility(this.selectedPay == 91 ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards the text to the host; it is dropped when the fragment is detached.
     */
    private void showTips(String message) {
        if (mListener != null) {
            mListener.showTips(message);
        }
    }

    /**
     * Tells the host that payment finished or is pending; nothing happens while detached.
     */
    private void showSuccess() {
        if (mListener != null) {
            mListener.onPaySuccess();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnCreateOrderListener; any other host fails here with a
        // RuntimeException that names it.
        if (context instanceof OnCreateOrderListener) {
            mListener = (OnCreateOrderListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCreateOrderListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that network callbacks arriving after detach reach no listener.
        mListener = null;
    }
}
