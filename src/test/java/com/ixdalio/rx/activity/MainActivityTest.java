/*
 * Checks the main screen for a signed-in user: it shows the plan list fragment, hands the plan
 * module the signed-in user, and needs two back presses to close.
 */
package com.ixdalio.rx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdalio.planmodulekotlin.PlanModuleKotlin;
import com.ixdalio.planmodulekotlin.activity.PlanListFragment;
import com.ixdalio.qx.R;
import com.ixdalio.rx.RxApplication;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.useBackend();
        TestSupport.signIn("student01");
        // Resetting the quit time keeps an earlier test's value from making the first back press
        // below count as the second of a pair.
        RxApplication.Companion.setQuitTime(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsThePlanListAndGivesThePlanModuleTheSignedInUser() {
        assertEquals("student01", PlanModuleKotlin.planToken.getLoginName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PlanListFragment);
    }

    @Test
    public void backAsksOnceThenLeaves() {
        // The first press only shows the press-again toast. A second press right after it finishes
        // the screen.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
