package com.ixdalio.rx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.user.UserModel;
import com.ixdalio.rx.utils.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import standin.Backend;

/** The backend stand-in shared by the tests, and waiting for replies on the main looper. */
public final class TestSupport {
    private static Backend backend;

    private TestSupport() {
    }

    public static Backend backend() {
        return backend;
    }

    /**
     * Points the app at a fresh stand-in and forgets any user a former test left in memory.
     */
    public static void useBackend() {
        if (backend != null) {
            backend.stop();
        }
        try {
            backend = Backend.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Network.INSTANCE.getNetworkConfig().setBackendUrl(backend.url());
        UserManager.INSTANCE.clearUser();
    }

    public static void signIn(String loginName) {
        UserManager.INSTANCE.setUser(new Gson().fromJson("{\"loginName\":\"" + loginName + "\"}", UserModel.UserInfoModel.class));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
