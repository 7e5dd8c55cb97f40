package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

/**
 * Reply to adding a course order. Its OrderModel adds nothing, so it reads the plan order's
 * fields.
 */
public class AddCourseOrderModel extends BaseModel {
    private OrderModel order;

    public OrderModel getOrder() {
        return order;
    }

    public static class OrderModel extends AddPlanOrderModel.OrderModel {
    }
}
