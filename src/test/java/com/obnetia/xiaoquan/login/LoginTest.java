/*
 * Tests the login screen against the stub server: wrong credentials show the server's error, bad
 * input is refused locally before any request, a right password finishes the screen with RESULT_OK
 * and stores user 1, and the forgot-password link opens its screen. The static login helper is
 * shared with other test classes; it idles the main looper, types the phone and password, and taps
 * confirm.
 */
package com.obnetia.xiaoquan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.login.ACForgetPassword;
import com.obnetia.xiaoquan.module.login.ACLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends ServerTest {

    public static void login(ACLogin ac, String phone, String password) {
        // Idling first runs work left from an earlier tap, so a tap right after another one is not
        // dropped.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ac.findViewById(R.id.username)).setText(phone);
        ((EditText) ac.findViewById(R.id.userpass)).setText(password);
        ac.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void rightPasswordLogsInAndWrongOneShowsTheServersError() throws Exception {
        final ACLogin ac = Robolectric.buildActivity(ACLogin.class, new Intent().putExtra("is_do_login", true)).setup().get();
        login(ac, "19900000001", "654321"); // 16x and 19x numbers are asked for too
        waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        // Cleared so the next wait ends on the toast of the next attempt, not on the one already
        // asserted.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idle();
        login(ac, "13800000001", "654321");
        waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isLogined());

        // Spaces inside the phone number are accepted; the right password for user 1 finishes the
        // screen.
        login(ac, "138 0000 0001", "123456");
        waitFor("login", () -> ac.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        assertTrue(Utils.isLogined());
        assertEquals(1, Utils.getCurrentUser().getInfo().getId());
    }

    @Test
    public void emptyOrBadPhoneAndEmptyPasswordAreRefusedBeforeAnyRequest() throws Exception {
        ACLogin ac = Robolectric.buildActivity(ACLogin.class).setup().get();
        // Each case is phone, password, expected toast; a password of a single space counts as
        // empty.
        String[][] cases = {{"", "123456", "请输入手机号码"}, {"12345", "123456", "请输入正确的手机号码"},
                {"13800000001", " ", "请输入密码"}};
        for (String[] c : cases) {
            login(ac, c[0], c[1]);
            // The looper idle, a real sleep and another idle leave time for any request to answer;
            // the latest toast must still be the local check's message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ac.isFinishing());
        assertFalse(Utils.isLogined());

        shadowOf(Looper.getMainLooper()).idle();
        ac.findViewById(R.id.forget_pass).performClick();
        assertEquals(ACForgetPassword.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take clicks again in the next test

        ACForgetPassword forget = Robolectric.buildActivity(ACForgetPassword.class).setup().get();
        forget.findViewById(R.id.visible_password).performClick();
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags do not
        // matter; after the toggle the class must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) forget.findViewById(R.id.password)).getInputType() & InputType.TYPE_MASK_CLASS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
