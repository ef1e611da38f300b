/*
 * Tests the push receiver with broadcasts shaped as the push SDK delivers them: a JSON payload
 * with code, type and data. What the receiver does depends on the activity on top of the task,
 * which is faked through the shadow ActivityManager, and on whether a user is logged in. With
 * ACMain on top, a pushed message sends ACMain.REFRESH_MSG and the badge count grows. A link push
 * opens its screen in a new task. Pushes handled while logged in are acknowledged to the server,
 * and none are after logout.
 */
package com.obnetia.xiaoquan.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.login.LoginTest;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.login.ACLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class BRPushTest extends ServerTest {

    /** A Getui message push, as Getui's SDK hands it to the manifest receiver. */
    static void push(Application app, String code, String type, String data) {
        // data goes in unquoted, so callers pass raw JSON: {} for an object, or a quoted string
        // such as "1|2".
        String payload = "{\"code\":\"" + code + "\",\"type\":\"" + type + "\",\"data\":" + data + "}";
        // The payload travels as bytes under action 10001; the idle that follows lets the receiver
        // handle it before the call returns.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.xiaoquan").putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True if any broadcast sent so far in this test has the ACMain.REFRESH_MSG action.
     */
    static boolean refreshSent(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ACMain.REFRESH_MSG.equals(i.getAction())) return true;
        }
        return false;
    }

    /**
     * Replaces the task list with a single task whose top activity is the given class.
     */
    static void setTop(Application app, Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void aReplyToMyPostIsPushedWhileACMainIsTopRefreshesTheBadgeAndIsAcknowledged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ACLogin login = Robolectric.buildActivity(ACLogin.class, new Intent().putExtra("is_do_login", true)).setup().get();
        LoginTest.login(login, "13800000001", "123456"); // binds alias xq_1
        waitFor("login", login::isFinishing);
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        // Waits until the first pull has stored a count of 4 my-messages, so the next value of the
        // badge is known.
        waitFor("msg.pull", () -> "4".equals(GlobalApplication.getInstance().getSqliteHelper().getValue("my_msg_count", null)));

        setTop(app, ACMain.class);
        // A reply by user 2 to post 6 gives user 1 a fifth message, so the badge must go from 4 to
        // 5.
        FRMyMessageTest.reply(server, server.login(2), 6, "加油");
        TextView badge = (TextView) main.findViewById(R.id.my_msg_notice);
        waitFor("badge", () -> "5".equals(badge.getText().toString()));
        assertTrue(refreshSent(app));
        JsonObject newest = server.call(Utils.getCurrentUser().getToken(), "msg.my.list", null)
                .getAsJsonObject("data").getAsJsonArray("msgs").get(0).getAsJsonObject();
        // The acknowledged ids must be exactly the newest message's id and nothing else.
        waitFor("msg.push.roger", () -> server.rogers().equals(Collections.singletonList(newest.get("id").getAsString())));
    }

    @Test
    public void notOnTopNoRefreshLinkOpensItsScreenLoggedOutNoRoger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        loginAs("13800000001");
        setTop(app, ACPostDetail.class);
        push(app, "c2", "msg.sys", "{}");
        assertFalse(refreshSent(app)); // ACMain is not on top

        // Data 1|2 opens post 2. The start comes from the application, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        push(app, "c3", "link", "\"1|2\"");
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ACPostDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("post_id", 0));
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The two pushes handled while logged in give two acknowledgements.
        waitFor("msg.push.roger", () -> server.rogers().size() == 2);

        Utils.logout();
        push(app, "c4", "msg.my", "{}");
        // The sleep and idle leave time for an acknowledgement to arrive before the count is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.rogers().size()); // not acknowledged when logged out
    }
}
