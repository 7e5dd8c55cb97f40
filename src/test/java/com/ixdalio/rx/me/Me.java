/*
 * Static helpers shared by the account tests. They sign in through ApiUser and store the user the
 * way the sign-in screen does, idle the main looper, and read the last broadcast action. They also
 * find, click and read views by id, and report which activity a click started.
 */
package com.ixdalio.rx.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixdalio.rx.TestSupport;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.user.ApiUser;
import com.ixdalio.rx.network.user.UserModel;
import com.ixdalio.rx.utils.UserManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** What the "me" tests share. */
final class Me {
    private Me() {
    }

    /** A fresh stand-in, signed in with ApiUser.signIn and the user stored as the sign-in screen does. */
    static void signIn(String loginName) {
        TestSupport.useBackend();
        // Accounts in these tests use 123456 as the default password.
        signIn(loginName, "123456");
    }

    static void signIn(String loginName, String password) {
        // Only success stores the user. A failed sign-in leaves the login name unchanged, so the
        // wait below does not see it change.
        ApiUser.signIn("", loginName, password, new Network.OnResponseModelListener<UserModel.UserInfoModel>() {
            @Override public void onSuccess(UserModel.UserInfoModel model) { UserManager.INSTANCE.setUser(model); }
            @Override public void onFailure(int status, String message) { }
            @Override public void onError(String message) { }
        });
        TestSupport.waitFor(() -> loginName.equals(UserManager.INSTANCE.getLoginName()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastBroadcast() {
        // Returns the action of the most recent broadcast the application sent. An empty list
        // makes get throw.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String open(Activity activity, int row) {
        // Clicks the row and returns the class name of the activity it started.
        click(activity, row);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return view(activity, id).getText().toString();
    }
}
