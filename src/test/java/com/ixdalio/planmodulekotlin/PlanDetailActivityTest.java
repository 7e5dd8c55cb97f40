/*
 * Robolectric tests for PlanDetailActivity with two plans from the test backend. Plan p1 lists its
 * courses and exams, hides the buy button, and opens course choice or course detail. Plan p2 hides
 * the course choice, and both its buy button and a course row open CreateOrderActivity. open()
 * starts the screen with a PlanListEntity extra and returns only after the plan info has loaded.
 */
package com.ixdalio.planmodulekotlin;

import static com.ixdalio.planmodulekotlin.PlanTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity;
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity;
import com.ixdalio.planmodulekotlin.activity.UnselectedCourseActivity;
import com.ixdalio.planmodulekotlin.entities.PlanListEntity;
import com.ixdalio.qx.R;
import com.ixdalio.rx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanDetailActivityTest {

    @Before
    public void setUp() {
        PlanTestSupport.signedInMain();
    }

    /**
     * Passes a PlanListEntity for user student01 under the "plan_list_entity" key, then waits
     * until getPlanInfo is non-null, because the plan loads asynchronously and the lists are empty
     * before that.
     */
    static PlanDetailActivity open(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanDetailActivity.class)
                .putExtra("plan_list_entity", new PlanListEntity(id, name, "", "", "student01"));
        PlanDetailActivity detail = Robolectric.buildActivity(PlanDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> detail.getPlanInfo() != null);
        return detail;
    }

    @Test
    public void showsCoursesAndExamsAndOpensCourseChoiceAndCourses() {
        PlanDetailActivity detail = open("p1", "安全生产培训计划");
        RecyclerView courses = detail.findViewById(R.id.plan_course_list);
        assertEquals("安全生产法规", ((TextView) row(courses, 0).findViewById(R.id.plan_name)).getText().toString());
        RecyclerView exams = detail.findViewById(R.id.listView);
        assertEquals("安全生产培训计划考试", ((TextView) row(exams, 0).findViewById(R.id.plan_name)).getText().toString());
        // The buy button stays hidden for p1.
        assertEquals(View.GONE, detail.findViewById(R.id.plan_buy).getVisibility());

        detail.findViewById(R.id.plan_choose_course).performClick();
        Intent choice = shadowOf(detail).getNextStartedActivity();
        assertEquals(UnselectedCourseActivity.class.getName(), choice.getComponent().getClassName());
        assertEquals("p1", choice.getStringExtra("plan_id"));
        assertEquals("安全生产培训计划", choice.getStringExtra("plan_name"));
        // The course-choice screen receives the plan id and name, and the show_price flag set to
        // true.
        assertTrue(choice.getBooleanExtra("show_price", false));

        row(courses, 0).performClick();
        Intent course = shadowOf(detail).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // A course row opens CourseDetailActivity for course c1.
        assertEquals("c1", course.getStringExtra(CourseDetailActivity.COURSE_ID));
    }

    @Test
    public void anUnpaidPlanOffersItsOrderInsteadOfTheCourseChoiceAndItsCourses() {
        PlanDetailActivity detail = open("p2", "职业技能提升计划");
        assertEquals(View.GONE, detail.findViewById(R.id.plan_choose_course).getVisibility());
        detail.findViewById(R.id.plan_buy).performClick();
        // Both clicks run before any intent is read; started intents queue up, so the loop takes
        // them in click order and checks that each one opens CreateOrderActivity.
        row(detail.findViewById(R.id.plan_course_list), 0).performClick();
        for (int i = 0; i < 2; i++) {
            Intent order = shadowOf(detail).getNextStartedActivity();
            assertEquals(com.ixdalio.rx.payment.ui.CreateOrderActivity.class.getName(), order.getComponent().getClassName());
        }
    }
}
