/*
 * Reply listing orders, each with id, number, title, price, status and type.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class OrderListModel extends BaseModel {
    private List<ListModel> list;

    public List<ListModel> getList() {
        return list;
    }

    /** One order; status 0 is unpaid, 1 paid, 2 cancelled. */
    public static class ListModel {
        private String orderId;
        private String orderNumber;
        private String title;
        private double price;
        /**
         * Read as a plain int, so a code outside 0 to 2 is kept without error or mapping.
         */
        private int status;
        private String type;

        public String getOrderId() {
            return orderId;
        }

        public String getOrderNumber() {
            return orderNumber;
        }

        public String getTitle() {
            return title;
        }

        public double getPrice() {
            return price;
        }

        public int getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }
    }
}
