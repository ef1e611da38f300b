/*
 * Tests the user-info editing screens: renaming, changing the bound phone, and leaving the phone
 * screen while a code request is answering. Each edit screen is built from the intent that
 * ACEditUserInfo starts for result. Its result is passed back with receiveResult, and the info
 * screen must then show the new value, while the server record is checked as well. The click
 * helper idles the main looper before each tap.
 */
package com.obnetia.xiaoquan.myspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.login.ACLogin;
import com.obnetia.xiaoquan.module.myspace.ACChangePhone;
import com.obnetia.xiaoquan.module.myspace.ACEditUserInfo;
import com.obnetia.xiaoquan.module.myspace.ACEditUserName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class EditUserTest extends ServerTest {

    private static void click(Activity ac, int id) {
        // Idling first finishes work queued by the previous step, so the tap is not dropped.
        shadowOf(Looper.getMainLooper()).idle();
        ac.findViewById(id).performClick();
    }

    private static void type(Activity ac, int id, String text) {
        ((EditText) ac.findViewById(id)).setText(text);
    }

    private static String text(Activity ac, int id) {
        return ((TextView) ac.findViewById(id)).getText().toString();
    }

    @Test
    public void editUserNameChangesItOnTheServerAndInTheStoredUser() throws Exception {
        loginAs("13800000002");
        ACEditUserInfo info = Robolectric.buildActivity(ACEditUserInfo.class).setup().get();
        assertEquals("韩梅梅", text(info, R.id.user_name));
        click(info, R.id.edit_nickname);
        ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
        final ACEditUserName ac = Robolectric.buildActivity(ACEditUserName.class, edit.intent).setup().get();
        // A name of spaces only counts as empty and is refused locally with a toast.
        type(ac, R.id.username, "   ");
        click(ac, R.id.confirm);
        assertEquals("用户名不能为空哦~", ShadowToast.getTextOfLatestToast());

        // Leading and trailing spaces are trimmed and the inner run of spaces becomes one, on the
        // server and in the stored user alike.
        type(ac, R.id.username, "  梅梅   同学 ");
        click(ac, R.id.confirm);
        waitFor("user.update.name", () -> ac.isFinishing());
        assertEquals("梅梅 同学", server.user(2).name);
        assertEquals("梅梅 同学", Utils.getCurrentUser().getInfo().getName());
        // The edit screen's own result code and intent are passed back to the info screen.
        shadowOf(info).receiveResult(edit.intent, shadowOf(ac).getResultCode(), shadowOf(ac).getResultIntent());
        assertEquals("梅梅 同学", text(info, R.id.user_name));
    }

    @Test
    public void changedPhoneShowsOnTheInfoScreen() throws Exception {
        final ACLogin login = Robolectric.buildActivity(ACLogin.class).setup().get();
        type(login, R.id.username, "13800000004");
        type(login, R.id.userpass, "123456");
        click(login, R.id.confirm);
        waitFor("login", () -> login.isFinishing());

        ACEditUserInfo info = Robolectric.buildActivity(ACEditUserInfo.class).setup().get();
        click(info, R.id.edit_phone);
        ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
        final ACChangePhone ac = Robolectric.buildActivity(ACChangePhone.class, edit.intent).setup().get();
        assertEquals("修改绑定手机", text(ac, R.id.title_text));
        // A phone already bound to user 1 is refused when a code is asked for.
        type(ac, R.id.username, "13800000001");
        click(ac, R.id.get_verify_code);
        waitFor("user.exist", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该手机号已被其他账号绑定", ShadowToast.getTextOfLatestToast());

        // A free number gets a code from the stub server, which is typed back before confirming.
        type(ac, R.id.username, "13700000004");
        click(ac, R.id.get_verify_code);
        waitFor("sms", () -> server.smsCode("13700000004") != null);
        type(ac, R.id.verify_code, server.smsCode("13700000004"));
        click(ac, R.id.confirm);
        waitFor("user.update.phone", () -> ac.isFinishing());
        assertEquals("13700000004", server.user(4).phone);
        shadowOf(info).receiveResult(edit.intent, shadowOf(ac).getResultCode(), shadowOf(ac).getResultIntent());
        assertEquals("13700000004", text(info, R.id.user_phone));
    }

    @Test
    public void leavingRightAfterAskingForACodeKeepsTheAppAlive() throws Exception {
        loginAs("13800000004");
        ActivityController<ACChangePhone> controller = Robolectric.buildActivity(ACChangePhone.class).setup();
        type(controller.get(), R.id.username, "13700000004");
        click(controller.get(), R.id.get_verify_code);
        // Spins until the stub server has issued the code, idling so main-thread work keeps
        // running.
        while (server.smsCode("13700000004") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // the code's answer is on its way to the screen as the user leaves
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            // Sleeps in 5 ms steps until the answer is queued on the main looper, without running
            // it.
            Thread.sleep(5);
        }
        // The screen is paused while the answer is still queued, and idle then delivers it; the
        // test passes if nothing throws.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
