/*
 * Runs a checkout screen for a whole training plan. It shows the plan from the
 * PlanOrderConfiguration passed in its arguments, creates the plan order on the server once the
 * view exists, and offers Alipay, WeChat Pay or an activation card. As in the course checkout,
 * each step is a message posted to the handler, and the selectedPay value doubles as the message
 * code. The order reply fills orderId, orderPrice and platformId, and the two pay-info requests
 * read them. The card path needs no order: it launches a separate activity and treats that
 * activity's OK result as success. Results reach the host through OnCreateOrderListener.
 */
package com.ixdalio.rx.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

public class CreateOrderPlanFragment extends Fragment {

    /**
     * Request code that onActivityResult checks to recognise the activation-card activity's
     * result.
     */
    private static final int REQUEST_CARD = 0x001A9;

    /**
     * Message code for the create-order request, distinct from the method codes 91, 92 and 93 that
     * share the handler.
     */
    private static final int ORDER_CREATE = 0;

    /**
     * Read in onCreate from the arguments set by newInstance and used without null checks
     * afterwards.
     */
    private PlanOrderConfiguration orderConfig;

    private OnCreateOrderListener mListener;

    private View alipayMarkView;
    private View weChatMarkView;
    private View activateCardMarkView;
    private View buyLayoutView;
    private Button buyView;
    private TextView orderNumberView;

    /**
     * Set only by a non-null order reply. The two wallet methods need it, but the card method does
     * not.
     */
    private String orderId;
    private String platformId;
    private double orderPrice;

    /**
     * A value of -1 means no method has been picked; markPay sets 92, 91 or 93, which are also the
     * message codes below.
     */
    private int selectedPay = -1;

    /**
     * Bound to the looper of the thread that constructs the fragment, so each request runs after
     * the current call returns.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ORDER_CREATE:
                    // Only the plan id is sent here; platformId is first filled from the reply.
                    ApiOrder.addPlanOrder(orderConfig.getPlanId(), new Network.OnResponseModelListener<AddPlanOrderModel.OrderModel>() {
                        @Override
                        public void onSuccess(AddPlanOrderModel.OrderModel order) {
                            // This version closes the dialog before checking isAdded, so every
                            // successful reply closes it, including a null order.
                            WaitingDialog.hideWaiting();
                            // The screen may have been left before the reply came.
                            if (!isAdded()) return;
                            // A null order is reported to the host as success; orderId stays
                            // empty, which keeps the wallet methods blocked.
                            if (order == null) {
                                showSuccess();
                                return;
                            }

                            orderId = order.getOrderId();
                            orderPrice = order.getPrice();
                            platformId = order.getPlatformId();

                            orderNumberView.setText(getString(R.string.payment_format_order_number, order.getOrderNumber()));

                            // With prices shown, the buy label gets the price as soon as the order
                            // exists, before a method is picked.
                            if (orderConfig.isShowPrice()) {
                                buyView.setText(getString(R.string.payment_format_buy, orderPrice));
                            }

                            // Reports the order page to the customer-service interface with the
                            // fixed label, the order id and the price as text.
                            Payment.getCustomerServeiceInterface().page("培训计划订单", orderId, String.valueOf(orderPrice));
                        }

                        @Override
                        public void onFailure(int statusCode, String content) {
                            // Order-creation failures go to the host through showTips, and paying
                            // by wallet stays blocked.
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
                // Fetches the Alipay pay info for the current order and hands it to
                // Payment.alipay.
                case 92: // Alipay
                    ApiOrder.aliPayInfo(orderId, platformId, new Network.OnResponseStringListener() {

                        @Override
                        public void onSuccess(String info) {
                            if (!isAdded()) return;
                            // An empty pay-info string closes the dialog and shows an error toast;
                            // buy can be tapped again.
                            if (TextUtils.isEmpty(info)) {
                                WaitingDialog.hideWaiting();
                                Toast.makeText(getContext(), R.string.payment_label_pay_info_error, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Payment.alipay(getActivity(), info, new Payment.PaymentResultCallback() {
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
                                    // The dialog is closed before the isAdded check, so it closes
                                    // even after the screen is gone.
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
                            // Shows the status code and the text together, for example "500 busy".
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
                // Same flow as Alipay, but it uses weChatPayInfo and Payment.weChatPay.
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
                                    // Each outcome is logged under its own tag before being
                                    // handled like the Alipay outcomes.
                                    Log.i("paymentSuccess-----", "paymentSuccess");
                                    showSuccess();
                                }

                                @Override
                                public void paymentWaiting() {
                                    Log.i("paymentWaiting-----", "paymentWaiting");
                                    showSuccess();
                                }

                                @Override
                                public void paymentFail() {
                                    Log.i("paymentFail-----", "paymentFail");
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
                case 93: // activation card
                    // The buy tap opened a waiting dialog. Nothing is fetched for the card, so the
                    // dialog is closed before leaving the screen.
                    WaitingDialog.hideWaiting();

                    // The card activity gets the login name and plan id only, not the order
                    // fields.
                    Intent intent = new Intent(getContext(), ActivateCardPayActivity.class);
                    intent.putExtra(ActivateCardPayActivity.LOGIN_NAME, orderConfig.getLoginName());
                    intent.putExtra(ActivateCardPayActivity.PLAN_ID, orderConfig.getPlanId());
                    // Started from the fragment, so its result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CARD);
                    return true;
                default:
                    // Returning false lets the Handler fall through to its own handleMessage for
                    // unknown codes.
                    return false;
            }
        }
    });

    /**
     * The framework recreates fragments through this constructor, so all input has to come from
     * the arguments.
     */
    public CreateOrderPlanFragment() {
        // Required empty public constructor
    }

    public static CreateOrderPlanFragment newInstance(PlanOrderConfiguration orderConfig) {
        CreateOrderPlanFragment fragment = new CreateOrderPlanFragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreate reads.
        args.putParcelable("Configuration", orderConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderConfig = getArguments().getParcelable("Configuration");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_create_order_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        alipayMarkView = view.findViewById(R.id.payment_bottom_sheet_alipay_mark);
        weChatMarkView = view.findViewById(R.id.payment_bottom_sheet_wechat_pay_mark);
        // The third check mark is needed by markPay for the card method.
        activateCardMarkView = view.findViewById(R.id.payment_bottom_sheet_activate_card_mark);

        //标题
        ImageView itemImageView = view.findViewById(R.id.payment_item_image);
        BaseImage.showImage(itemImageView, orderConfig.getImage(), R.drawable.payment_img_default);
        TextView itemNameView = view.findViewById(R.id.payment_item_name);
        itemNameView.setText(orderConfig.getPlanName());

        //下单方法
        View alipayLayoutView = view.findViewById(R.id.payment_bottom_sheet_alipay_layout);
        // The Alipay row shows only when the configuration allows it.
        alipayLayoutView.setVisibility(orderConfig.isShowAlipay() ? View.VISIBLE : View.GONE);
        // Choosing a method redraws the buy label with the price only when prices are shown and
        // the price is at least 0.01; otherwise it shows the plain label.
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

        View activateCardLayoutView = view.findViewById(R.id.payment_bottom_sheet_activate_card_layout);
        // The card row shows only when the configuration enables activation cards.
        activateCardLayoutView.setVisibility(orderConfig.isShowActivateCard() ? View.VISIBLE : View.GONE);
        activateCardLayoutView.setOnClickListener(v -> {
            markPay(93);
            // Picking the card always shows the activation label, whatever the price.
            buyView.setText(R.string.payment_label_activate_plan);
        });

        buyLayoutView = view.findViewById(R.id.payment_buy_layout);
        buyView = view.findViewById(R.id.payment_buy);
        // With no method picked, a Snackbar asks for one. Code 93 proceeds right away. Codes 91
        // and 92 proceed only once orderId is set; before that, the tap does nothing.
        buyView.setOnClickListener(v -> {
            if (selectedPay < 0) {
                Snackbar.make(buyLayoutView, R.string.payment_label_select_pay, Snackbar.LENGTH_SHORT).show();
            } else if (selectedPay == 93 || !TextUtils.isEmpty(orderId)) {
                // the pay info needs the order, which may have failed or still be on its way; the
                // activation card needs only the plan
                WaitingDialog.showWaitingPay(getContext());
                handler.sendEmptyMessage(selectedPay);
            }
        });

        //客服
        TextView customerServiceButton = view.findViewById(R.id.cs_button);
        // Sends the fixed label to the customer-service interface when its button is tapped.
        customerServiceButton.setOnClickListener(v -> Payment.getCustomerServeiceInterface().click("培训计划订单"));

        // Set before the create-order message runs, so the reply always finds it.
        orderNumberView = view.findViewById(R.id.payment_order_number);

        // Creating the order needs a login name and a plan id. If either is empty, the host gets a
        // data-error tip, and only the card method can still proceed.
        if (!TextUtils.isEmpty(orderConfig.getLoginName()) && !TextUtils.isEmpty(orderConfig.getPlanId())) {
            handler.sendEmptyMessage(ORDER_CREATE);
        } else {
            showTips(getString(R.string.payment_label_create_order_data_error));
        }

        if (getActivity() != null) {
            // The result defaults to cancelled as soon as the view is built.
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Stores the method and shows only its check mark; any other value hides all three.
     */
    private void markPay(int selectedPay) {
        this.selectedPay = selectedPay;
        alipayMarkView.setVisibility(this.selectedPay == 92 ? View.VISIBLE : View.GONE);
        weChatMarkView.setVisibility(this.selectedPay == 91 ? View.VISIBLE : View.GONE);
        activateCardMarkView.setVisibility(this.selectedPay == 93 ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards the text to the host; it is dropped while detached.
     */
    private void showTips(String message) {
        if (mListener != null) {
            mListener.showTips(message);
        }
    }

    /**
     * Tells the host the purchase succeeded or is pending; ignored while detached.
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
        // RuntimeException.
        if (context instanceof OnCreateOrderListener) {
            mListener = (OnCreateOrderListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCreateOrderListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks reach no listener after detach.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the card activity counts as success; a cancelled card flow leaves
        // this screen open so the user can try another method.
        if (requestCode == REQUEST_CARD && resultCode == Activity.RESULT_OK) {
            showSuccess();
        }
    }
}
