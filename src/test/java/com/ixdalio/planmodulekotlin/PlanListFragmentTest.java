/*
 * Robolectric tests for the plan list that MainActivity shows once a user is signed in against the
 * test backend. They check the plan rows, an extra last row that opens WebActivity, tab switches
 * made while the list request is still pending, the empty-list view, and a connection-error toast.
 * setUp points the app at the test backend and turns instructions off. open() signs the given user
 * in before building MainActivity, so the list request runs as that user.
 */
package com.ixdalio.planmodulekotlin;

import static com.ixdalio.planmodulekotlin.PlanTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity;
import com.ixdalio.planmodulekotlin.entities.PlanListEntity;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanListFragmentTest {

    @Before
    public void setUp() {
        TestSupport.useBackend();
        new PreferenceUtils(RuntimeEnvironment.getApplication()).hideInstructions();
    }

    private MainActivity open(String user) {
        TestSupport.signIn(user);
        // Builds MainActivity and runs it through create, start and resume after the user is
        // signed in.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsThePlansThenTheLongYuanRowWithTipAndWatermark() {
        MainActivity main = open("student01");
        RecyclerView list = main.findViewById(R.id.recyclerView_plan);
        // student01 gets four rows; index 3 is the last one and opens WebActivity rather than a
        // plan.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, main.findViewById(R.id.refresh_data_layout).getVisibility());
        assertEquals("安全生产培训计划", ((TextView) row(list, 0).findViewById(R.id.plan_name)).getText().toString());
        // The list's grandparent view must carry a background.
        assertNotNull(((View) list.getParent().getParent()).getBackground());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wifi_layout).getVisibility());

        row(list, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PlanDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the plan as a parcelable with id p1 and the signed-in user
        // name.
        PlanListEntity plan = detail.getParcelableExtra("plan_list_entity");
        assertEquals("p1", plan.getId());
        assertEquals("student01", plan.getUser_name());

        row(list, 3).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Selects a bottom-navigation item, then runs pending fragment transactions so the switch
     * takes effect before the next call.
     */
    private static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(id);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void leavingThePlansBeforeTheirReplyComesKeepsTheAppRunning() {
        MainActivity main = open("student01");
        // Leaving the plan tab, returning, and leaving again at once lets the list reply arrive
        // while the plan fragment is not shown.
        tab(main, R.id.tab_me);
        tab(main, R.id.tab_plan);
        tab(main, R.id.tab_me);
        long end = System.currentTimeMillis() + 1000;
        // waitFor is used only to let one second of real time pass, long enough for that reply to
        // come back.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);

        tab(main, R.id.tab_plan);
        // Returning to the plan tab still loads all four rows, so the late reply did no harm.
        TestSupport.waitFor(() -> ((RecyclerView) main.findViewById(R.id.recyclerView_plan)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void emptyListShowsTheNoDataViewAndLongYuanAndErrorsToastOnTwoLines() {
        // User facecheck has no plans, so the no-data view appears.
        MainActivity main = open("facecheck");
        TestSupport.waitFor(() -> main.findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE);
        assertEquals("暂无培训计划", ((TextView) main.findViewById(R.id.no_data_tv)).getText().toString());
        RecyclerView list = main.findViewById(R.id.recyclerView_plan);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list stays visible with a single row, the web row, which still opens WebActivity.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Port 1 on localhost refuses connections; calling the fragment's onResume reloads the
        // list, and the reload fails.
        Network.INSTANCE.getNetworkConfig().setBackendUrl("http://127.0.0.1:1");
        main.getSupportFragmentManager().findFragmentById(R.id.main_container).onResume();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast puts the failure label on its first line, and whatever follows the line break
        // on the second.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接失败.\n"));
    }
}
