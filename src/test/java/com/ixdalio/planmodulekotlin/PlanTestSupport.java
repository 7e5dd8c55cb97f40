package com.ixdalio.planmodulekotlin;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Lays out a RecyclerView so its rows exist, and taps one. */
public final class PlanTestSupport {
    private PlanTestSupport() {
    }

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
