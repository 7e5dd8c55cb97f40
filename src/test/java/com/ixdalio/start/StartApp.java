/*
 * A Robolectric runner that walks the app from its launcher screen to the main screen against a
 * backend whose URL is held in the rx.backend system property. useStandIn sets that property when
 * it is missing. walk builds the launcher activity, accepts a dialog if one appears, fills in and
 * submits the login form, grants any permissions requested on the way, and returns the last screen
 * reached. Each screen's visible texts are printed as it goes. The run test prints to standard
 * output, and StartAppTest calls walk to check what was printed.
 */
package com.ixdalio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.qx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * The start command (README): starts the backend stand-in, points the app at it with the
 * rx.backend setting, and runs the app under Robolectric from the launcher activity that the
 * manifest names, printing what each screen shows while it signs in a user the stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Starts the stand-in and sets rx.backend to it, unless that setting is given already. */
    static void useStandIn() {
        // A backend given from outside through rx.backend is used as it is. Otherwise a new one is
        // started on port 0, so the system picks a free port, and nothing here stops it.
        if (System.getProperty("rx.backend") == null) {
            try {
                System.setProperty("rx.backend", Backend.start(0).url());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() {
        useStandIn();
        // The rx.user and rx.password system properties override the default credentials.
        walk(System.out, System.getProperty("rx.user", "student01"), System.getProperty("rx.password", "123456"));
    }

    /** Goes from the launcher to the main screen; returns the main screen. */
    public static Activity walk(PrintStream out, String user, String password) {
        // The package manager's launch intent names the activity that the manifest marks as
        // launcher, so the walk starts exactly where a device would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(launch);
        print(out, screen);
        // The clock is advanced here, so work the launcher posts with a delay can run. The wait
        // ends when the launcher has either started an activity or shown a dialog.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is answered, with its positive button; the idle afterwards lets
        // the activity that the click starts be recorded.
        if (dialog != null) {
            out.println("== dialog");
            printTexts(out, dialog.getWindow().getDecorView());
            out.println("-> 同意");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // getNextStartedActivity consumes the intent. A launcher that started nothing is reported
        // through its last toast, and the walk stops there.
        Intent loginIntent = shadowOf(screen).getNextStartedActivity();
        if (loginIntent == null) {
            out.println("start failed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            return screen;
        }
        Activity login = start(loginIntent);
        print(out, login);
        out.println("-> sign in as " + user);
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // The clock is not moved while signing in. The wait ends when the login screen starts
        // something or its progress bar is hidden again, which also covers a refused sign-in.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || login.findViewById(R.id.progressbar_login).getVisibility() == View.GONE, false);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            out.println("sign-in failed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            return login;
        }
        // An intent without a component here comes from the permission request made by the face
        // step, not from a screen start.
        if (next.getComponent() == null) {
            // the face step asks for permissions: the user allows them
            ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
            out.println("-> allow " + String.join(", ", request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // new int[n] holds only zeros, and PERMISSION_GRANTED is 0, so every requested
            // permission is reported as granted.
            login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            next = shadowOf(login).getNextStartedActivity();
        }
        Activity main = start(next);
        print(out, main);
        return main;
    }

    private static Activity start(Intent intent) {
        try {
            // The intent must name its target class explicitly; the class is loaded by name and
            // must extend Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the activity through create, start and resume. The idle then lets the
            // tasks posted during those steps run before the screen is printed.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(PrintStream out, Activity activity) {
        out.println("== " + activity.getClass().getSimpleName());
        printTexts(out, activity.getWindow().getDecorView());
    }

    private static void printTexts(PrintStream out, View view) {
        // A view that is not VISIBLE is skipped together with all its children, so text hidden
        // inside GONE or INVISIBLE groups is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons extend TextView, so their labels are printed too. An empty EditText prints
            // its hint in brackets instead.
            if (text.getText().length() > 0) {
                out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(out, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, the clock too when asked, until the condition holds or 15 s pass. */
    private static void waitFor(BooleanSupplier condition, boolean advanceClock) {
        long end = System.currentTimeMillis() + 15_000;
        // Each round either runs only the tasks already due, or moves the clock 100 ms and runs
        // what becomes due. The 10 ms sleep then lets background threads, such as network calls,
        // make progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (advanceClock) {
                // The 15 s limit is measured in wall time, not on the looper's clock. When it runs
                // out the method simply returns, and the caller's next check decides what
                // happened.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
