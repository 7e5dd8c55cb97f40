package com.ixdalio.planmodulekotlin;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Starting the app's main screen for a signed-in user, and reaching RecyclerView rows. */
public final class PlanTestSupport {
    private PlanTestSupport() {
    }

    /** A fresh stand-in, student01 signed in, the main screen started (it hands the plan module the user). */
    public static com.ixdalio.rx.activity.MainActivity signedInMain() {
        com.ixdalio.rx.TestSupport.useBackend();
        com.ixdalio.rx.TestSupport.signIn("student01");
        new com.ixdalio.rx.utils.PreferenceUtils(org.robolectric.RuntimeEnvironment.getApplication()).hideInstructions();
        return org.robolectric.Robolectric.buildActivity(com.ixdalio.rx.activity.MainActivity.class).setup().get();
    }

    /** Lays the list out so its rows exist and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
