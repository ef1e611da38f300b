package com.obnetia.xiaoquan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.obnetia.xiaoquan.common.entity.AppConfig;
import com.obnetia.xiaoquan.common.util.SharedUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.db.SqliteHelper;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.obnetia.xiaoquan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs each test as on a fresh install, against a fresh stub server on loopback, with the app config it serves (as ACMain loads it). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * A new server for every test, stopped in stopServer.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Static singletons outlive a test. The old SqliteHelper is closed and SharedUtil's
        // instance dropped so this test starts from fresh storage.
        SqliteHelper old = ReflectionHelpers.getStaticField(SqliteHelper.class, "instance");
        if (old != null) {
            ReflectionHelpers.callInstanceMethod(old, "close");
        }
        ReflectionHelpers.setStaticField(SharedUtil.class, "mInstance", null);
        // Clears the push alias an earlier login may have left.
        ReflectionHelpers.setField(PushManager.getInstance(), "alias", null);
        server = StubServer.start();
        // Must be set before Config.getHost() is read. FILE_READ_PATH is static, so it is rebuilt
        // for each server's port.
        System.setProperty("xiaoquan.host", server.getBaseUrl());
        Config.FILE_READ_PATH = Config.getHost() + "file/";
        Utils.logout();
        // The config is set directly so tests that never start ACMain still have one.
        JsonObject config = server.call(null, "app.config", null).getAsJsonObject("data");
        GlobalApplication.setAppConfig(GlobalApplication.getGson().fromJson(config, AppConfig.class));
    }

    @After
    public void stopServer() {
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Logs the app in as a seeded user, the way ACLogin stores a successful reply. */
    protected CurrentUserModel loginAs(String phone) {
        JsonObject p = new JsonObject();
        p.addProperty("phone", phone);
        p.addProperty("password", "123456");
        // Every seeded user used in these tests logs in with this password.
        JsonObject data = server.call(null, "user.login.password", p).getAsJsonObject("data");
        CurrentUserModel user = GlobalApplication.getGson().fromJson(data, CurrentUserModel.class);
        Utils.login(data.toString(), user);
        Utils.login();
        return user;
    }

    /** Runs the services the app started, as the system would; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The service class comes from the intent's component. Start ids count up from 1.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    /** Lets ImageLoader hand on what has come in (it batches responses by 100 ms) for half a second. */
    public static void settleImages() throws Exception {
        // Five rounds: the real sleep lets network threads finish, and idleFor moves the looper
        // past the 100 ms batch delay.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the main looper run until the condition holds (Volley answers on real threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time. The looper is idled once before the first check and
        // again every 20 ms, while fail ends the loop by throwing.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
