/*
 * Reply to adding a plan order: the order's id, price, platform id and order number.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

public class AddPlanOrderModel extends BaseModel {
    private OrderModel order;

    public OrderModel getOrder() {
        return order;
    }

    /**
     * Also the base of AddCourseOrderModel.OrderModel, so a field added here appears in course
     * order replies too.
     */
    public static class OrderModel {
        private String orderId;
        private double price;
        private String platformId;
        private String orderNumber;

        public String getOrderId() {
            return orderId;
        }

        public double getPrice() {
            return price;
        }

        public String getPlatformId() {
            return platformId;
        }

        public String getOrderNumber() {
            return orderNumber;
        }
    }
}
