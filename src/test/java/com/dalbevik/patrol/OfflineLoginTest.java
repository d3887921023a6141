/*
 * Checks loginCached with no network: it must answer from the credentials kept in SharedPrefs when
 * they match and fail when they don't. The test makes RxJava run synchronously, points the API
 * client at a local port where nothing listens, and makes the device report no active network.
 * Then it logs in twice, once with the saved password and once with another, and checks each
 * observer.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no network, login answers from the saved credentials, and only for them. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {

    @After
    public void resetSchedulers() {
        // Undoes the trampoline handlers set by the test, so later tests run with the normal
        // schedulers again.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void offlineLoginMatchesSavedCredentialsOnly() throws Exception {
        // Trampoline schedulers run the io and main-thread work on the calling thread, so both
        // observers hold their results without waiting.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        int closedPort;
        // Binds a free port and closes it again, so the port is known to have no listener and any
        // request sent there cannot reach a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DebugSwitch.setDebugEnabled(true);
        SharedPrefs.putString("url_domain", "http://127.0.0.1:" + closedPort + "/");
        // as OptionsActivity does when the server changes (the client is a process singleton)
        PatrolApiClient.getInstance().initService(SharedPrefs.getString("url_domain"), "app/", "v11/");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SharedPrefs.putString("user_country_code", "86");
        SharedPrefs.putString("user_account", "13800000000");
        SharedPrefs.putString("user_pwd", "secret");

        TestObserver<HttpResult<UserInfo>> saved =
                PatrolApiClient.getInstance().loginCached("86", "13800000000", "secret").test();
        TestObserver<HttpResult<UserInfo>> other =
                PatrolApiClient.getInstance().loginCached("86", "13800000000", "wrong").test();
        // Runs anything still posted to the main looper before the observers are checked.
        shadowOf(Looper.getMainLooper()).idle();

        saved.assertNoErrors().assertValueCount(1);
        assertEquals(0, saved.values().get(0).code);
        // A wrong password with the same account must give an error and no result.
        other.assertNoValues().assertError(Throwable.class);
    }
}
