package com.obnetia.xiaoquan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.inside.FRInside;
import com.obnetia.xiaoquan.module.login.ACRegisitComplete;
import com.obnetia.xiaoquan.module.login.FRNoLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class FRNoLoginTest extends ServerTest {

    @Test
    public void qqSignUpAndRegisitFromTheTabAnswerToACMain() throws Exception {
        final ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        shadowOf(main).getNextStartedActivityForResult(); // ACNoLogin over the splash
        main.findViewById(R.id.ac_main_insdie).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(tab instanceof FRNoLogin);

        tab.getView().findViewById(R.id.go_qq_login).performClick();
        waitFor("user.login.qq", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult complete = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ACRegisitComplete.class.getName(), complete.intent.getComponent().getClassName());
        assertEquals("QQ测试同学", complete.intent.getStringExtra("nick_name"));
        assertEquals(1048, complete.requestCode);

        shadowOf(Looper.getMainLooper()).idle();
        tab.getView().findViewById(R.id.go_regist).performClick();
        ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1048, reg.requestCode);
        loginAs("13800000001");
        shadowOf(main).receiveResult(reg.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof FRInside);
    }
}
